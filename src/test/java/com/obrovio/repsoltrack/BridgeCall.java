package com.obrovio.repsoltrack;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrovio.core.activities.AmplusActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;

/**
 * Calls a plugin action the way the web UI's cordova.js does (the prompt bridge of the WebView),
 * after starting the app as StartApp does, and prints what the page receives. Not matched by
 * Surefire's default includes:
 *
 *     mvn -q test -Dtest=BridgeCall -Dservice=CoreAndroid -Daction=clearCache -Dargs='[]'
 *
 * -Dwait=ms: how long to wait for a result that a plugin sends later (default 10000).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // StartApp.startServer writes the app's config before it starts
public class BridgeCall {

    @Test
    public void call() throws Exception {
        StartApp.startServer(false);
        AmplusActivity activity = StartApp.launch(false);
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
        Field f = SystemWebViewEngine.class.getDeclaredField("bridge");
        f.setAccessible(true);
        CordovaBridge bridge = (CordovaBridge) f.get(webView.getEngine());
        String origin = webView.getUrl();

        // cordova.js's bridge handshake: prompt("", "gap_init:<bridge mode>") returns the bridge secret
        String secret = bridge.promptOnJsPrompt(origin, "", "gap_init:0");
        if (secret == null || secret.isEmpty()) {
            throw new AssertionError("the bridge refused the page " + origin);
        }

        // cordova.exec(ok, fail, service, action, args) == prompt(JSON(args), "gap:" + JSON([secret, service, action, callbackId]))
        String service = System.getProperty("service", "CoreAndroid");
        String action = System.getProperty("action", "clearCache");
        String args = System.getProperty("args", "[]");
        String callbackId = service + "1";
        System.out.println("[page " + origin + "]");
        System.out.println("[call] cordova.exec(" + service + "." + action + ", " + args + ")");
        String messages = bridge.promptOnJsPrompt(origin, args,
                "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + callbackId + "\"]");

        // results sent later (plugins working on other threads) are pulled as cordova.js does
        long end = System.currentTimeMillis() + Long.getLong("wait", 10_000);
        while ((messages == null || messages.isEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            messages = bridge.jsRetrieveJsMessages(Integer.parseInt(secret), false);
        }
        System.out.println("[received] " + (messages == null || messages.isEmpty() ? "(nothing)" : messages));
        if (messages != null) {
            for (String m : split(messages)) {
                System.out.println("  " + describe(m));
            }
        }
    }

    /** The bridge's frames: "<length> <message>" one after the other. */
    static java.util.List<String> split(String frames) {
        java.util.List<String> out = new java.util.ArrayList<>();
        int i = 0;
        while (i < frames.length()) {
            int space = frames.indexOf(' ', i);
            int len = Integer.parseInt(frames.substring(i, space));
            out.add(frames.substring(space + 1, space + 1 + len));
            i = space + 1 + len;
        }
        return out;
    }

    /**
     * A callback message is S|F (success/failure), 1|0 (keep callback), the PluginResult status, the
     * callback id and the payload (s = string, n = number, T/F = boolean, N = null, else JSON); a
     * message starting with J is JavaScript to evaluate.
     */
    static String describe(String m) {
        if (m.startsWith("J")) {
            return "javascript: " + m.substring(1);
        }
        int s1 = m.indexOf(' ');
        int s2 = m.indexOf(' ', s1 + 1);
        String head = m.substring(0, s1);
        String payload = s2 < 0 ? "" : m.substring(s2 + 1);
        String value;
        if (payload.isEmpty()) value = "";
        else if (payload.charAt(0) == 's') value = "\"" + payload.substring(1) + "\"";
        else if (payload.charAt(0) == 'n') value = payload.substring(1);
        else if (payload.equals("T")) value = "true";
        else if (payload.equals("F")) value = "false";
        else if (payload.equals("N")) value = "null";
        else value = payload;
        return (head.charAt(0) == 'S' ? "success" : "error") + " callback=" + m.substring(s1 + 1, s2 < 0 ? m.length() : s2)
                + " status=" + head.substring(2) + " keepCallback=" + (head.charAt(1) == '1') + " value=" + value;
    }
}
