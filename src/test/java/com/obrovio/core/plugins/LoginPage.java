package com.obrovio.core.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.server.StandInServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The login page as the tests drive it: AmplusActivity started with the server stand-in as its
 * server, and the plugins called as the Cordova bridge calls them (execute on the instance the
 * WebView's PluginManager holds), answering the confirm dialogs they open.
 */
final class LoginPage {

    final AmplusActivity activity;
    final CordovaWebView webView;

    LoginPage() throws Exception {
        StandInServer.start();
        // a fresh install: the app's database singleton opens this test's database
        Field database = Global.class.getDeclaredField("DBMGR");
        database.setAccessible(true);
        database.set(null, null);
        Global.getDatabaseManager().initDB(Global._Context);
        activity = Robolectric.buildActivity(AmplusActivity.class).setup().get();
        Global.changeServiceUrl(StandInServer.getServicesUrl());
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** The login screen's JSON (ScreenDefinition) as loginscreen.html sends it. */
    static String screen(String user, String password, String client, boolean remember) {
        return "[{\"components\":{"
                + "\"textfield\":[{\"id\":\"txtUser\",\"value\":\"" + user + "\"},{\"id\":\"txtClient\",\"value\":\"" + client + "\"}],"
                + "\"password\":[{\"id\":\"txtPass\",\"value\":\"" + password + "\"}],"
                + "\"checkfield\":[{\"id\":\"chRemember\",\"value\":\"" + remember + "\"}]}}]";
    }

    PluginResult login(String user, String password, String client) throws Exception {
        return call("PGLoginPlugin", "checkLogin", screen(user, password, client, true), null, 0);
    }

    PluginResult call(String service, String action, String args) throws Exception {
        return call(service, action, args, null, 0);
    }

    /**
     * Calls the action and waits for its answer, running the main thread meanwhile; a dialog titled
     * dialogTitle is answered with the button given (DialogInterface.BUTTON_POSITIVE, ...).
     */
    PluginResult call(String service, String action, String args, String dialogTitle, int button) throws Exception {
        AtomicReference<PluginResult> result = new AtomicReference<>();
        CallbackContext callback = new CallbackContext(service + "1", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result.set(pluginResult);
            }
        };
        plugin(service).execute(action, new JSONArray(args), callback);
        long end = System.currentTimeMillis() + 30_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = dialogTitle != null ? dialog(dialogTitle) : null;
            if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (result.get() == null) throw new AssertionError(action + " gave no answer; dialogs showing:" + showing() + appThreads());
        return result.get();
    }

    /** The title and message of each dialog showing. */
    static String showing() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (dialog.isShowing()) out.append(" [").append(shadowOf(dialog).getTitle()).append(": ").append(message != null ? message.getText() : "").append("]");
        }
        return out.toString();
    }

    /** Where each thread that runs the app's code stands (what a call that gave no answer waits on). */
    static String appThreads() {
        StringBuilder out = new StringBuilder();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("com.obrovio"))) {
                out.append("\n").append(thread.getName()).append(":");
                Arrays.stream(stack).limit(12).forEach(f -> out.append(" < ").append(f));
            }
        });
        return out.toString();
    }

    /** The showing dialog with that title or message, wherever it stands among those shown (a progress dialog may come later). */
    static Dialog dialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) return dialog;
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Waits (running the main thread) until the condition holds. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; dialogs showing:" + showing() + appThreads());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
