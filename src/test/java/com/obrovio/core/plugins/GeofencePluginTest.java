package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.LocationDisclosureActivity;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.geofence.GeofenceBroadcastReceiver;
import com.obrovio.core.plugins.geofence.GeofenceManager;
import com.obrovio.repsoltrack.StartApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeofencePluginTest.PlayServicesLocation.class, instrumentedPackages = "com.google.android.gms.location")
public class GeofencePluginTest {

    /**
     * Play services can't run on the host: its geofencing client is this one, which keeps the calls
     * the app makes and accepts them.
     */
    @Implements(LocationServices.class)
    public static class PlayServicesLocation {
        static final List<Object[]> sCalls = new ArrayList<>();

        @Implementation
        public static GeofencingClient getGeofencingClient(Context context) {
            return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(), new Class<?>[]{GeofencingClient.class},
                    (proxy, method, args) -> {
                        sCalls.add(new Object[]{method.getName(), args[0], args.length > 1 ? args[1] : null});
                        return Tasks.forResult(null);
                    });
        }
    }

    static final String G = "PGGeofencePlugin";
    static final String FENCES = "[{id:'obra',latitude:40.4,longitude:-3.7,radius:150,event:3,info:{ref:'A-1'},"
            + "notification:{title:'Obra',message:'Zona de la obra'}},{id:'base',latitude:41,longitude:2,radius:200,event:1}]";

    /**
     * Fences added after the location and background-location permissions (disclosure
     * screen), registered with the geofencing client and stored; a transition from Play services
     * reaches the page and a notification; fences removed.
     */
    @Test
    public void addTransitionAndRemove() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        PluginHost host = new PluginHost();
        AmplusActivity activity = host.activity;
        PluginHost.Call added = host.exec(G, "AddGeofences", new JSONArray().put(FENCES).toString());

        // the user allows location
        PluginHost.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // then background location on the disclosure screen
        ShadowActivity.IntentForResult disclosure = host.nextStarted();
        assertEquals(LocationDisclosureActivity.class.getName(), disclosure.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(LocationDisclosureActivity.class, disclosure.intent).setup().get();
        screen.findViewById(R.id.button_allow).performClick();
        ShadowActivity.PermissionsRequest background = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, background.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        screen.onRequestPermissionsResult(background.requestCode, background.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        host.answer(disclosure, shadowOf(screen).getResultCode(), null);

        assertTrue(added.ok());
        Object[] call = PlayServicesLocation.sCalls.get(0);
        assertEquals("addGeofences", call[0]);
        GeofencingRequest request = (GeofencingRequest) call[1];
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, request.getInitialTrigger());
        assertEquals("obra", request.getGeofences().get(0).getRequestId());
        assertEquals(2, request.getGeofences().size());
        PendingIntent target = (PendingIntent) call[2];
        assertEquals(GeofenceBroadcastReceiver.class.getName(), shadowOf(target).getSavedIntent().getComponent().getClassName());
        assertEquals("Obra", GeofenceManager.getInstance(app).getById("obra").getNotification().getTitle());

        // Play services reports entering the fence through the registered PendingIntent
        WebView page = StartApp.findWebView(activity.getWindow().getDecorView());
        target.send(app, 0, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "obra"));
        PluginHost.idle();
        assertEquals("javascript:cordova.fireDocumentEvent('geofenceEvent' ,{\"data\":{\"id\":\"obra\",\"latitude\":40.4,\"longitude\":-3.7,\"radius\":150.0,"
                + "\"event\":3,\"info\":{\"ref\":\"A-1\"},\"notification\":{\"title\":\"Obra\",\"message\":\"Zona de la obra\"}}});", shadowOf(page).getLastLoadedUrl());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Zona de la obra", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // dwell is not passed on; exit is
        target.send(app, 0, transition(Geofence.GEOFENCE_TRANSITION_DWELL, "base"));
        PluginHost.idle();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        target.send(app, 0, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "base"));
        PluginHost.idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"id\":\"base\""));

        assertTrue(host.exec(G, "RemoveGeofences", "['[\"obra\"]']").ok());
        assertEquals("removeGeofences", PlayServicesLocation.sCalls.get(1)[0]);
        assertNull(GeofenceManager.getInstance(app).getById("obra"));
        assertTrue(host.exec(G, "RemoveAllGeofences", "[]").ok());
        assertEquals(target, PlayServicesLocation.sCalls.get(2)[1]);
        assertNull(GeofenceManager.getInstance(app).getById("base"));
    }

    /** Entering a fence registered for enter and exit (event 3) shows the enter texts. */
    @Test
    public void enteringAnEnterAndExitFenceShowsTheEnterTitle() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PluginHost host = new PluginHost();
        assertTrue(host.exec(G, "AddGeofences", new JSONArray().put("[{id:'almacen',latitude:40.4,longitude:-3.7,radius:150,event:3}]").toString()).ok());
        PendingIntent target = (PendingIntent) PlayServicesLocation.sCalls.remove(PlayServicesLocation.sCalls.size() - 1)[2];

        target.send(app, 0, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "almacen"));
        PluginHost.idle();
        host.plugin(G).onDestroy(); // the page goes: its receiver no longer hears the next test's transitions
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(LanguageManager.getText("GeofenceEnterTitle"), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** The broadcast Play services sends on a transition: its type and the triggering fences. */
    static Intent transition(int type, String id) {
        Geofence fence = new Geofence.Builder().setRequestId(id).setCircularRegion(40.4, -3.7, 150)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }
}
