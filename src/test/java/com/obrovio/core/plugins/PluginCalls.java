package com.obrovio.core.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.server.StandInServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Test support: the started web UI host, its plugins as config.xml registers them, a call as the
 * bridge makes it (answered later on the plugin's threads), a login on the server stand-in through
 * the app's ServiceManager, and the device's location through Robolectric's location manager.
 */
final class PluginCalls {

    static AmplusActivity start() {
        return Robolectric.buildActivity(AmplusActivity.class).setup().get();
    }

    static CordovaWebView webView(AmplusActivity activity) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    /** The plugin instance the page's cordova.exec(service, ...) reaches. */
    static CordovaPlugin plugin(AmplusActivity activity, String service) throws Exception {
        return webView(activity).getPluginManager().getPlugin(service);
    }

    /** Runs an action and waits (main looper idled) for its first answer. */
    static Answer call(CordovaPlugin plugin, String action, String args) throws Exception {
        Answer answer = new Answer();
        plugin.execute(action, new JSONArray(args), answer);
        return answer.await();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user logged in: the app's services list from the stand-in and a session token. */
    static void login() throws Exception {
        StandInServer.start();
        Global.changeServiceUrl(StandInServer.getServicesUrl());
        Global.changeServices(ServiceManager.getServices());
        Global._Credentials = new Credentials("ana", "ana-2024", "DEMO");
        Global._Token = ServiceManager.doLogin(Global._Credentials);
    }

    /** Location on (GPS) with a fix at the given point, as the device's location manager gives it. */
    static Location locate(double latitude, double longitude) {
        android.content.Context context = ApplicationProvider.getApplicationContext();
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION, true);
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(650);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        return location;
    }

    /** What the page would receive. */
    static final class Answer extends CallbackContext {
        volatile PluginResult mResult;

        Answer() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (mResult == null) mResult = pluginResult;
        }

        Answer await() throws InterruptedException {
            long end = System.currentTimeMillis() + 15_000;
            while (mResult == null && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(10);
            }
            if (mResult == null) throw new AssertionError("no answer");
            return this;
        }

        boolean ok() {
            return mResult.getStatus() == PluginResult.Status.OK.ordinal();
        }

        /** The answer as the page parses it. */
        String value() {
            return mResult.getMessage();
        }

        /** errorCode of an error answer. */
        int errorCode() throws Exception {
            if (ok()) throw new AssertionError("not an error: " + value());
            return new org.json.JSONObject(value()).getInt("errorCode");
        }
    }
}
