package com.obrovio.core.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.core.plugins.PluginHost;
import com.obrovio.server.FleetOperations;
import com.obrovio.server.StandInServer;
import com.obrovio.utils.serializer.JsonHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    ServiceController<TrackingService> mService;

    @After
    public void stop() {
        if (mService != null) mService.destroy();
        StandInServer.stop();
    }

    /**
     * The started service queues the provider's positions and sends them at the configured
     * frequency, shows its notification, reports a watched point when near it, and applies the
     * DevConfig the server answers (mode None stops the sending; the service keeps running).
     * Started again while it runs, it keeps a single timer; the next start, with mode None, goes
     * foreground (as a foreground service start requires) before it stops itself.
     */
    @Test
    public void positionsQueuedSentAtTheFrequencyAndServerConfigApplied() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        login();
        Global._Config.setTrackingConfig(new DevConfig(10, 10, DevConfig.DevConfigMode.Tracking, ""));
        List<String> js = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                js.add(intent.getStringExtra("javascript"));
            }
        }, new IntentFilter("com.obrovio.action.EXECUTE_JS"));

        Global.getDatabaseManager().deletePositionInfo(); // what earlier tests' services stored
        Supplier<List<Thread>> timers = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("SendTracePosition")).collect(Collectors.toList());
        List<Thread> otherTimers = timers.get();
        long started = System.currentTimeMillis();
        TrackingService service = start(app);
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // started again while it runs: the earlier timer is cancelled, one timer sends
        mService.startCommand(0, 2);
        Supplier<List<Thread>> ours = () -> timers.get().stream().filter(t -> !otherTimers.contains(t)).collect(Collectors.toList());
        PluginHost.waitFor(5_000, () -> ours.get().size() == 1);
        assertEquals(1, ours.get().size());

        // the web UI watches a point (PGFleetPlugin StartWatchingNearbyPoints)
        Global._NearbyPoints = JsonHelper.fromJson("[{id:'base',latitude:40.4170,longitude:-3.7040,radius:100},{id:'far',latitude:41,longitude:2,radius:100}]", NearbyPoint[].class);
        app.sendBroadcast(new Intent("com.obrovio.action.TRACKING").putExtra("watchingNearbyPoints", true));
        // meanwhile the back office switches this device's tracking off
        assertEquals(0, ServiceManager.setTrackingConfig(DeviceUtil.getDeviceID(app), new DevConfig(10, 10, DevConfig.DevConfigMode.None, "")));

        // after the first (empty) send: the timer's thread waits for the next
        for (int i = 0; i < 250 && timers.get().stream().noneMatch(t ->
                !otherTimers.contains(t) && t.getState() == Thread.State.TIMED_WAITING); i++) Thread.sleep(20);
        position(service, 40.4168, -3.7038);
        position(service, 40.4169, -3.7039);
        for (int i = 0; i < 100 && Global.getDatabaseManager().getPositionInfoList(1000).size() < 2; i++) Thread.sleep(20);
        assertEquals(2, Global.getDatabaseManager().getPositionInfoList(1000).size());
        assertEquals(1, js.size());
        assertTrue(js.get(0), js.get(0).startsWith("cordova.fireDocumentEvent('nearbyPoints', {points:[{\"id\":\"base\""));

        while (FleetOperations.positions().isEmpty() && System.currentTimeMillis() - started < 15_000) Thread.sleep(50);
        long sentAfter = System.currentTimeMillis() - started;
        List<Map<String, String>> sent = FleetOperations.positions();
        assertEquals(2, sent.size());
        assertTrue("sent after " + sentAfter + " ms", sentAfter >= 10_000);
        assertEquals("-3.7038 40.4168 " + DeviceUtil.getDeviceID(app) + " true", sent.get(0).get("XCoord") + " " + sent.get(0).get("YCoord") + " " + sent.get(0).get("IdDevice") + " " + sent.get(0).get("PositionOk"));
        for (int i = 0; i < 100 && Global._Config.getTrackingConfig().getMode() != DevConfig.DevConfigMode.None; i++) Thread.sleep(20);
        assertEquals(0, Global.getDatabaseManager().getPositionInfoList(1000).size());
        assertEquals(DevConfig.DevConfigMode.None, Global._Config.getTrackingConfig().getMode());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // the next start, tracking off: it calls startForeground before it stops itself
        mService.destroy();
        TrackingService off = start(app);
        assertEquals(100, shadowOf(off).getLastForegroundNotificationId());
        assertTrue(shadowOf(off).isStoppedBySelf());
    }

    static void login() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        PluginHost.login("ana", "ana-2024");
    }

    /** TrackingService.start as the app calls it, then the system's create and start command. */
    TrackingService start(Application app) {
        TrackingService.start(app);
        Intent intent = shadowOf(app).getNextStartedService();
        mService = Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1);
        return mService.get();
    }

    static int sFixes;

    /**
     * A GPS fix delivered by the device's location manager to the service's listener (an hour of
     * device time after the last one, past the listener's interval).
     */
    static void position(TrackingService service, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(java.util.concurrent.TimeUnit.HOURS.toNanos(++sFixes));
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
