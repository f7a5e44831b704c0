package com.obrovio.core.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obrovio.core.activities.AmplusActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/**
 * The web UI host with its Cordova plugins, as the tests call them: an action goes to the plugin
 * AmplusActivity's PluginManager holds, an outside app is played the way Robolectric records it
 * (the next activity started for a result, answered through AmplusActivity.onActivityResult).
 */
class MediaPluginHost {
    // created and resumed, not shown: the splash animation would keep the looper busy under native graphics
    final AmplusActivity activity = Robolectric.buildActivity(AmplusActivity.class).create().start().resume().get();
    final CordovaWebView webView;

    MediaPluginHost() throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Calls the action; the returned context holds the first result the plugin sends. */
    Call call(String service, String action, String argsJson) throws Exception {
        Call call = new Call(webView);
        plugin(service).execute(action, new JSONArray(argsJson), call);
        return call;
    }

    /** The next activity the app starts for a result (the plugins start them from worker threads). */
    ShadowActivity.IntentForResult nextStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(20);
        }
        throw new AssertionError("no activity was started");
    }

    /** The started activity answers: its result reaches the plugin through AmplusActivity. */
    void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    /** Hands the result a screen of ours finished with back to the host. */
    void answer(ShadowActivity.IntentForResult started, Activity screen) {
        answer(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static class Call extends CallbackContext {
        volatile PluginResult result;

        Call(CordovaWebView webView) {
            super("Test1", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (result == null) result = pluginResult;
        }

        PluginResult await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20_000;
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            if (result == null) throw new AssertionError("the plugin sent nothing");
            return result;
        }
    }
}
