package com.obrovio.core.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.User;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.server.StandInServer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The web UI's side of the plugins in tests: AmplusActivity with its Cordova WebView, and
 * cordova.exec(service, action, args) through the WebView's prompt bridge as cordova.js does it.
 * The session is opened the way the login does it (ServiceManager login against the server
 * stand-in, token, credentials and the current user stored through the app's managers).
 */
public final class PluginBridge {

    public final AmplusActivity activity;
    public final CordovaWebView webView;
    private final CordovaBridge bridge;
    private final String secret;
    private int calls;

    /** What the page's callback receives. */
    public static final class Result {
        public final boolean ok;
        /** The payload as JSON text (strings quoted), "" when none. */
        public final String value;

        Result(boolean ok, String value) {
            this.ok = ok;
            this.value = value;
        }

        @Override
        public String toString() {
            return (ok ? "success " : "error ") + value;
        }
    }

    public PluginBridge() throws Exception {
        activity = Robolectric.buildActivity(AmplusActivity.class).setup().get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        Field f = SystemWebViewEngine.class.getDeclaredField("bridge");
        f.setAccessible(true);
        bridge = (CordovaBridge) f.get(webView.getEngine());
        secret = bridge.promptOnJsPrompt(webView.getUrl(), "", "gap_init:0");
    }

    /** Starts the server stand-in and signs in as the login does (the current user and the client's users stored). */
    public static void login(String login, String password) throws Exception {
        StandInServer.start();
        Global.changeServiceUrl(StandInServer.getServicesUrl());
        Credentials credentials = new Credentials(login, password, "DEMO");
        Global._Credentials = credentials;
        Global._Token = ServiceManager.doLogin(credentials);
        User user = ServiceManager.getUser();
        Global.getDatabaseManager().insertUser(new UserContract(user.getApellido1(), user.getApellido2(), user.getEmail(),
                user.getLogin(), user.getNombre(), (int) user.getrfClient(), (int) user.getrfContract()));
        Global.getDatabaseManager().insertUsers(ServiceManager.getClientUsers());
    }

    /** Forgets the session, so later tests start signed out. */
    public static void logout() {
        Global._Credentials = null;
        Global._Token = null;
    }

    /** cordova.exec(service, action, args): the first result the page's callback receives. */
    public Result call(String service, String action, String args) throws Exception {
        String callbackId = service + (++calls);
        String messages = bridge.promptOnJsPrompt(webView.getUrl(), args,
                "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + callbackId + "\"]");
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            if (messages != null && !messages.isEmpty()) {
                Result result = find(messages, callbackId);
                if (result != null) {
                    shadowOf(Looper.getMainLooper()).idle(); // what the plugin posted before answering
                    return result;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            messages = bridge.jsRetrieveJsMessages(Integer.parseInt(secret), false);
        }
        throw new AssertionError("no answer to " + service + "." + action);
    }

    /** The bridge's frames "<length> <message>"; a callback message is "S|F keep status id payload". */
    private static Result find(String frames, String callbackId) {
        int i = 0;
        while (i < frames.length()) {
            int space = frames.indexOf(' ', i);
            int len = Integer.parseInt(frames.substring(i, space));
            String m = frames.substring(space + 1, space + 1 + len);
            i = space + 1 + len;
            String[] parts = m.split(" ", 3);
            if (parts.length >= 2 && parts[1].equals(callbackId)) {
                String payload = parts.length > 2 ? parts[2] : "";
                if (payload.startsWith("s")) payload = "\"" + payload.substring(1) + "\"";
                else if (payload.startsWith("n")) payload = payload.substring(1);
                else if (payload.equals("N")) payload = "null";
                return new Result(m.charAt(0) == 'S', payload);
            }
        }
        return null;
    }
}
