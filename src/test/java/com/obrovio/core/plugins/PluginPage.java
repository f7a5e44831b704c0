package com.obrovio.core.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obrovio.core.activities.AmplusActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The web UI host with its Cordova plugins: calls an action as cordova.exec does (the plugin the
 * PluginManager holds under the service name, its raw JSON arguments) and keeps what the page
 * receives; screens the plugin opens for a result are taken and answered as the system does.
 */
public class PluginPage {

    public final AmplusActivity activity = Robolectric.buildActivity(AmplusActivity.class).setup().get();
    private volatile PluginResult received;

    public void exec(String service, String action, String args) throws Exception {
        received = null;
        CordovaWebView webView = webView();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        plugin.execute(action, args, new CallbackContext(service + "1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                received = result;
            }
        });
    }

    /** What the page receives (waits for plugins that answer from other threads). */
    public PluginResult result() throws InterruptedException {
        for (int i = 0; i < 500 && received == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return received;
    }

    /** The screen the plugin started for a result. */
    public Intent startedForResult() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).getNextStartedActivityForResult().intent;
            if (intent != null) return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no screen started");
    }

    /** The started screen's answer, handed back to the host (and so to the plugin). */
    public void answer(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
    }

    private CordovaWebView webView() throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }
}
