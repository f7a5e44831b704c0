package com.obrovio.repsoltrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.fcm.FcmMessagingService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Calls plugin actions the way the web UI's cordova.js does (the prompt bridge of the WebView),
 * after starting the app as StartApp does, and prints what the page receives. Not matched by
 * Surefire's default includes:
 *
 *     mvn -q test -Dtest=BridgeCall -Dservice=CoreAndroid -Daction=clearCache -Dargs='[]'
 *     mvn -q test -Dtest=BridgeCall -Dscript=FILE
 *
 * A script holds one step a line (# starts a comment), all in ONE app run with one server stand-in:
 *   call SERVICE ACTION JSON-ARGS   cordova.exec(...), prints what the page receives and any activity it started
 *   screen                          starts the last started activity as the device would and prints its views
 *   type VIEW-ID TEXT / tap VIEW-ID / back   act on the current screen by id name (PARENT-ID/VIEW-ID inside a parent)
 *   result                          hands the finished screen's result to the activity that started it
 *   play RESULT-CODE [FILE]         plays the outside app the last intent went to: copies FILE to the output the
 *                                   intent names (or answers it as the data URI) and answers RESULT-CODE (-1 = OK)
 *   push JSON                       hands a data message to the app's FCM service as FCM would
 *   dialog / dialog BUTTON          prints the showing dialog / presses the button with that text
 *   shot FILE                       saves a PNG of the current native screen (with -Drobolectric.graphicsMode=NATIVE)
 *   sleep MS                        waits (background work), printing what the page receives meanwhile
 * -Dwait=ms: how long to wait for a result that a plugin sends later (default 10000).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // StartApp.startServer writes the app's config before it starts
public class BridgeCall {

    CordovaBridge bridge;
    String secret;
    String origin;
    int calls;
    AmplusActivity amplus;
    /** The native screens on top of the web UI, with the activity that started each. */
    final Deque<Activity> screens = new ArrayDeque<>();
    final Map<Activity, Activity> parents = new HashMap<>();
    /** The last started activity, and who started it. */
    Intent started;
    Activity starter;

    @Test
    public void call() throws Exception {
        StartApp.startServer(false);
        amplus = StartApp.launch(false);
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(amplus);
        Field f = SystemWebViewEngine.class.getDeclaredField("bridge");
        f.setAccessible(true);
        bridge = (CordovaBridge) f.get(webView.getEngine());
        origin = webView.getUrl();

        // cordova.js's bridge handshake: prompt("", "gap_init:<bridge mode>") returns the bridge secret
        secret = bridge.promptOnJsPrompt(origin, "", "gap_init:0");
        if (secret == null || secret.isEmpty()) {
            throw new AssertionError("the bridge refused the page " + origin);
        }
        System.out.println("[page " + origin + "]");
        Application app = ApplicationProvider.getApplicationContext();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the start's own (StartApp printed them)
        String script = System.getProperty("script");
        if (script == null) {
            exec(System.getProperty("service", "CoreAndroid"), System.getProperty("action", "clearCache"), System.getProperty("args", "[]"));
            return;
        }
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line);
        }
    }

    void step(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] p = rest.split("\\s+", 3);
        switch (w[0]) {
            case "call":
                exec(p[0], p[1], p.length > 2 ? p[2] : "[]");
                break;
            case "screen":
                if (started == null) throw new AssertionError("no activity was started");
                Activity a = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                parents.put(a, starter);
                screens.push(a);
                started = null;
                shadowOf(Looper.getMainLooper()).idle();
                printViews(a);
                startedBy(a); // what the screen itself starts (a picker, a camera)
                break;
            case "type":
                ((TextView) view(p[0])).setText(rest.substring(p[0].length()).trim());
                after();
                break;
            case "tap":
                view(p[0]).performClick();
                after();
                break;
            case "back":
                current().onBackPressed();
                after();
                break;
            case "result":
                Activity done = screens.pop();
                System.out.println("[screen] " + name(done) + (done.isFinishing() ? " finished" : " still open")
                        + ", result " + shadowOf(done).getResultCode() + " " + describe(shadowOf(done).getResultIntent()));
                shadowOf(parents.get(done)).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                after();
                break;
            case "play":
                play(Integer.parseInt(p[0]), p.length > 1 ? rest.substring(p[0].length()).trim() : null);
                break;
            case "push":
                Map<String, String> data = new HashMap<>();
                JSONObject json = new JSONObject(rest);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                Robolectric.buildService(FcmMessagingService.class).create().get()
                        .onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").setData(data).build());
                after();
                break;
            case "dialog":
                Dialog d = ShadowDialog.getLatestDialog();
                if (d == null || !d.isShowing()) {
                    System.out.println("[dialog] none showing");
                } else if (rest.isEmpty()) {
                    System.out.println("[dialog]");
                    printViews(d.getWindow().getDecorView(), "  ");
                } else {
                    Button b = button(d.getWindow().getDecorView(), rest);
                    if (b == null) throw new AssertionError("the dialog has no button \"" + rest + "\"");
                    b.performClick();
                    after();
                }
                break;
            case "shot":
                View root = current().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(rest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("[shot] " + name(current()) + " -> " + new File(rest).getAbsolutePath());
                break;
            case "grant":
                shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(rest.split("\\s+"));
                break;
            case "sleep":
                long end = System.currentTimeMillis() + Long.parseLong(p[0]);
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    printMessages(bridge.jsRetrieveJsMessages(Integer.parseInt(secret), false));
                    Thread.sleep(20);
                }
                break;
            default:
                throw new AssertionError("unknown step: " + line);
        }
    }

    /** cordova.exec(ok, fail, service, action, args) == prompt(JSON(args), "gap:" + JSON([secret, service, action, callbackId])) */
    void exec(String service, String action, String args) throws Exception {
        String callbackId = service + (++calls);
        System.out.println("[call] cordova.exec(" + service + "." + action + ", " + args + ")");
        String messages = bridge.promptOnJsPrompt(origin, args,
                "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + callbackId + "\"]");
        printMessages(messages);
        if (messages == null || messages.isEmpty()) waitForPage();
        startedBy(amplus);
    }

    /** After an act on a screen or a dialog: what the page receives and what was started. */
    void after() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        waitForPage();
        startedBy(screens.isEmpty() ? amplus : screens.peek());
    }

    /**
     * Results sent later (plugins working on other threads) are pulled as cordova.js does, until one
     * comes, an activity is started, a dialog shows or -Dwait ms pass.
     */
    void waitForPage() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Dialog before = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + Long.getLong("wait", 10_000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String messages = bridge.jsRetrieveJsMessages(Integer.parseInt(secret), false);
            if (messages != null && !messages.isEmpty()) {
                printMessages(messages);
                return;
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (shadowOf(app).peekNextStartedActivity() != null || (d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog))) {
                return;
            }
            Thread.sleep(20);
        }
    }

    void startedBy(Activity who) {
        Application app = ApplicationProvider.getApplicationContext();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("[started] " + describe(i));
            started = i;
            starter = who;
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) System.out.println("[dialog] showing (step \"dialog\" prints it)");
    }

    /** Answers the last started intent as the outside app it names would. */
    void play(int resultCode, String file) throws Exception {
        Intent request = started;
        started = null;
        Intent data = null;
        if (file != null) {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                try (InputStream in = new java.io.FileInputStream(file);
                     OutputStream out = amplus.getContentResolver().openOutputStream(output)) {
                    in.transferTo(out);
                }
                System.out.println("[play] wrote " + file + " to " + output);
            } else {
                data = new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile()));
                System.out.println("[play] answers " + data.getData());
            }
        }
        shadowOf(starter).receiveResult(request, resultCode, data);
        after();
    }

    Activity current() {
        if (screens.isEmpty()) return amplus;
        return screens.peek();
    }

    /** The view of that id name; "parent/child" finds the child inside the parent (ids repeated by an included layout). */
    View view(String idName) {
        Activity a = current();
        View v = a.getWindow().getDecorView();
        for (String name : idName.split("/")) {
            int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            v = id == 0 || v == null ? null : v.findViewById(id);
        }
        if (v == null) throw new AssertionError(name(a) + " has no view #" + idName);
        return v;
    }

    static Button button(View v, String text) {
        if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equalsIgnoreCase(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    static void printViews(Activity a) {
        System.out.println("[screen] " + name(a));
        printViews(a.getWindow().getDecorView(), "  ");
    }

    /** Each view with an id or a text: class, id name, text, visibility. */
    static void printViews(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = StartApp.idName(v);
        if (!text.isEmpty() || !id.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text
                    + (v.isShown() ? "" : v.getVisibility() == View.GONE ? " (gone)" : " (hidden)"));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printViews(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    static String name(Activity a) {
        return a.getClass().getSimpleName();
    }

    static String describe(Intent i) {
        if (i == null) return "(no data)";
        StringBuilder s = new StringBuilder(i.getComponent() != null ? i.getComponent().getClassName() : String.valueOf(i.getAction()));
        if (i.getData() != null) s.append(" data=").append(i.getData());
        Bundle extras = i.getExtras();
        if (extras != null)
            for (String key : extras.keySet()) s.append(' ').append(key).append('=').append(extras.get(key));
        return s.toString();
    }

    void printMessages(String messages) {
        if (messages == null || messages.isEmpty()) return;
        System.out.println("[received] " + messages);
        for (String m : split(messages)) {
            System.out.println("  " + describe(m));
        }
    }

    /** The bridge's frames: "<length> <message>" one after the other. */
    static List<String> split(String frames) {
        List<String> out = new java.util.ArrayList<>();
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
