package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.globals.Global;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.server.FleetOperations;
import com.obrovio.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FleetPluginTest {

    Application mApp;
    PluginHost mHost;

    @Before
    public void loggedInWithTracking() throws Exception {
        mApp = ApplicationProvider.getApplicationContext();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mHost = new PluginHost();
        PluginHost.login("ana", "ana-2024");
        // the device's tracking configuration, as the login keeps it
        Global._Config.setTrackingConfig(new DevConfig(30, 10, DevConfig.DevConfigMode.Tracking, ""));
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Catalogues downloaded and read back, vehicle and state chosen, alarms fired, service and watching. */
    @Test
    public void cataloguesSelectionAlarmsAndTrackingService() throws Exception {
        JSONArray vehicles = new JSONArray(call("GetVehicles", "[{download:true}]").value());
        assertEquals("[{\"uid\":501,\"registration\":\"1234-BCD\"},{\"uid\":502,\"registration\":\"5678-FGH\"},{\"uid\":503,\"registration\":\"9012-JKL\"}]", vehicles.toString());
        assertEquals(vehicles.toString(), call("GetVehicles", "[{download:false}]").value());
        // the driver's states and the automatic one
        assertEquals("[{\"id\":1,\"name\":\"En ruta\"},{\"id\":2,\"name\":\"Parado\"},{\"id\":-1,\"name\":\"Auto\"}]",
                call("GetStates", "[{download:true}]").value());
        assertEquals(104, call("GetAlarms", "[{download:true}]").errorCode());

        assertEquals(101, call("SetVehicle", "[{uid:999}]").errorCode());
        assertTrue(call("SetVehicle", "[{uid:501}]").ok());
        assertEquals("{\"uid\":501,\"registration\":\"1234-BCD\"}", call("GetCurrentVehicle", "[]").value());
        assertEquals("[{\"id\":7,\"name\":\"Avería\"},{\"id\":8,\"name\":\"Accidente\"}]",
                call("GetAlarms", "[{download:true}]").value());
        assertTrue(call("SetState", "[{id:2}]").ok());
        assertEquals("{\"id\":2,\"name\":\"Parado\"}", call("GetCurrentState", "[]").value());

        assertTrue(call("FireAlarm", "[{alarmId:7,message:'Pinchazo',lat:40.1,lon:-3.2}]").ok());
        PluginHost.locate(40.4168, -3.7038);
        assertTrue(call("FireAlarm", "[{alarmId:8,message:'Choque',autoposition:true}]").ok());
        assertEquals(103, call("FireAlarm", "[{alarmId:9,message:'Robo',lat:1,lon:1}]").errorCode());
        List<Map<String, String>> fired = FleetOperations.alarms();
        assertEquals(2, fired.size());
        assertEquals("7 Pinchazo 1 501 -3.2 40.1", alarm(fired.get(0)));
        assertEquals("8 Choque 1 501 -3.7038 40.4168", alarm(fired.get(1)));

        assertTrue(call("StartTrackingThread", "[]").ok());
        assertEquals(TrackingService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertTrue(call("StopTrackingThread", "[]").ok());
        assertEquals(TrackingService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());

        assertTrue(call("StartWatchingNearbyPoints", "['[{\"id\":\"p1\",\"latitude\":40.4,\"longitude\":-3.7,\"radius\":100}]']").ok());
        Intent watching = shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1);
        assertEquals("com.obrovio.action.TRACKING", watching.getAction());
        assertTrue(watching.getBooleanExtra("watchingNearbyPoints", false));
        assertEquals("p1", Global._NearbyPoints[0].getId());
    }

    /** Tracking config: frequencies and mode checked here and by the server, mode None stops tracking. */
    @Test
    public void trackingConfigChecksAndModeChange() throws Exception {
        // trace under 10 s, or sent more often than traced
        assertEquals(107, call("ChangeTrackingConfig", "[{sentFrequency:30,traceFrequency:5,mode:1}]").errorCode());
        assertEquals(107, call("ChangeTrackingConfig", "[{sentFrequency:10,traceFrequency:30,mode:1}]").errorCode());
        assertEquals(108, call("ChangeTrackingConfig", "[{sentFrequency:30,traceFrequency:10,mode:3}]").errorCode());

        assertTrue(call("ChangeTrackingConfig", "[{sentFrequency:60,traceFrequency:20,mode:0}]").ok());
        assertEquals(DevConfig.DevConfigMode.None, Global._Config.getTrackingConfig().getMode());
        assertEquals(TrackingService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertEquals(100, call("GetVehicles", "[{download:true}]").errorCode());

        // from None to a tracking mode starts the service
        assertTrue(call("ChangeTrackingConfig", "[{sentFrequency:60,traceFrequency:20,mode:2}]").ok());
        assertEquals(DevConfig.DevConfigMode.TrackingAndAlarms, Global._Config.getTrackingConfig().getMode());
        assertEquals(60, Global._Config.getTrackingConfig().getSentFrequency());
        assertEquals(TrackingService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    /** Another call while the location prompt of StartTrackingThread is open: the start still gets its answer. */
    @Test
    public void startTrackingIsAnsweredAfterThePromptDespiteAnotherCall() throws Exception {
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PluginHost.Call start = call("StartTrackingThread", "[]");
        PluginHost.waitFor(() -> shadowOf(mHost.activity).getLastRequestedPermission() != null);
        call("GetCurrentVehicle", "[]").await();

        ShadowActivity.PermissionsRequest asked = shadowOf(mHost.activity).getLastRequestedPermission();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mHost.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(start.ok());
        assertEquals(TrackingService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    PluginHost.Call call(String action, String args) throws Exception {
        return mHost.exec("PGFleetPlugin", action, args);
    }

    static String alarm(Map<String, String> a) {
        return a.get("Alarm") + " " + a.get("Details") + " " + a.get("Level") + " " + a.get("UIDVehicle") + " " + a.get("XCoord") + " " + a.get("YCoord");
    }
}
