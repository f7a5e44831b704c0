package com.obrovio.core.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.globals.Global;
import com.obrovio.core.plugins.PluginHost;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.data.services.sgf.DevConfig;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackEventsTest {

    static final String STOP = "{code:'StopTimeExceeded',id:'stop',params:{time:300},"
            + "actions:[{code:'Notification',params:{title:'Parado',message:'Lleva parado',inForeground:true}}]}";
    static final String RELEASED = "{code:'StopTimeReleased',id:'go',params:{},"
            + "actions:[{code:'Notification',params:{title:'En marcha',message:'Vuelve a moverse',inForeground:true}}]}";

    ServiceController<TrackingService> mService;

    @After
    public void stop() {
        if (mService != null) mService.destroy();
    }

    /** Events registered by the page fire their notification when the tracked device stands still. */
    @Test
    public void stopTimeEventFiresItsNotificationFromTrackedPositions() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        PluginHost host = new PluginHost();
        assertEquals(PluginResult.Status.OK.ordinal(), host.call("PGTrackPlugin", "RegisterEvent", STOP).getStatus());
        assertTrue(TrackEventsManager.INSTANCE.hasEvent("StopTimeExceeded"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        Global._Config.setTrackingConfig(new DevConfig(600, 600, DevConfig.DevConfigMode.Tracking, ""));
        TrackingService.start(app);
        mService = Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        LocationManager locations = mService.get().getSystemService(LocationManager.class);

        locations(locations, 40.4168, -3.7038);
        assertEquals(0, titles().size());
        // still there: the notification once the event's time has passed
        PluginHost.waitFor(() -> {
            locations(locations, 40.4168, -3.7038);
            return !titles().isEmpty();
        });
        assertEquals(List.of("Parado"), titles());

        assertEquals(PluginResult.Status.OK.ordinal(), host.call("PGTrackPlugin", "UnregisterEvent", STOP).getStatus());
        assertTrue(TrackEventsManager.INSTANCE.getEvents(TrackEventType.StopTimeExceeded, null).isEmpty());
    }

    /**
     * The stop-time rule: still positions fire once the time has passed since the start, only once;
     * a move (beyond STOP_RADIUS) restarts the time and releases a fired event.
     */
    @Test
    public void stopTimeFiresOnceAndAMoveRestartsAndReleases() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        TrackEventsManager.INSTANCE.registerEvent(event(STOP));
        TrackEventsManager.INSTANCE.registerEvent(event(RELEASED));
        TrackEventsManager.INSTANCE.onPosition(app, at(41.0, 2.0));
        TrackEventsManager.INSTANCE.onPosition(app, at(40.0, -3.0)); // moved: the time starts again
        PluginHost.waitFor(() -> { // 11 m away: still, until the time has passed
            TrackEventsManager.INSTANCE.onPosition(app, at(40.0001, -3.0));
            return !titles().isEmpty();
        });
        assertEquals(List.of("Parado"), titles());
        app.getSystemService(NotificationManager.class).cancelAll();
        TrackEventsManager.INSTANCE.onPosition(app, at(40.0, -3.0)); // its time still passed: fired already
        assertEquals(0, titles().size());

        TrackEventsManager.INSTANCE.onPosition(app, at(40.001, -3.0)); // 111 m: moved
        assertEquals(List.of("En marcha"), titles());
        app.getSystemService(NotificationManager.class).cancelAll();
        TrackEventsManager.INSTANCE.onPosition(app, at(40.001, -3.0));
        assertEquals(0, titles().size());
        TrackEventsManager.INSTANCE.unregisterEvent(event(STOP));
        TrackEventsManager.INSTANCE.unregisterEvent(event(RELEASED));
    }

    static TrackEvent event(String json) {
        return com.obrovio.utils.serializer.JsonHelper.fromJson(json, TrackEvent.class);
    }

    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static int sFixes;

    /** A fix given to the service's listener (an hour of device time after the last one, past its interval). */
    static void locations(LocationManager manager, double latitude, double longitude) {
        Location location = at(latitude, longitude);
        location.setElapsedRealtimeNanos(java.util.concurrent.TimeUnit.HOURS.toNanos(++sFixes));
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(ApplicationProvider.getApplicationContext().getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (n.getChannelId().equals("Messaging_")) titles.add(String.valueOf(title));
        }
        return titles;
    }
}
