package com.obrovio.repsoltrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.fcm.FcmMessagingService;
import com.obrovio.core.plugins.PluginHost;
import com.obrovio.server.FleetOperations;
import com.obrovio.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calls plugin actions the way the web UI's cordova.js does (the prompt bridge of the WebView),
 * after starting the app as StartApp does, and prints what the page receives. Not matched by
 * Surefire's default includes:
 *
 *     mvn -q test -Dtest=BridgeCall -Dservice=CoreAndroid -Daction=clearCache -Dargs='[]'
 *     mvn -q test -Dtest=BridgeCall -Dscript=FILE
 *
 * A script holds one step a line (# starts a comment), all in ONE app run with one server stand-in:
 *   call SERVICE ACTION JSON-ARGS   cordova.exec(...), waits for its answer, prints what the page receives (each
 *                                   answer with its call), any activity it started and each page loaded
 *   screen                          starts the last started activity as the device would and prints its views
 *   type VIEW-ID TEXT / tap VIEW-ID / back   act on the current screen by id name (PARENT-ID/VIEW-ID inside a parent)
 *   result                          hands the finished screen's result to the activity that started it
 *   play RESULT-CODE [FILE]         plays the outside app the last intent went to: copies FILE to the output the
 *                                   intent names (or answers it as the data URI) and answers RESULT-CODE (-1 = OK)
 *   push JSON                       hands a data message to the app's FCM service as FCM would
 *   dialog / dialog BUTTON          prints the showing dialog / presses the button with that text
 *   shot FILE                       saves a PNG of the current native screen (with -Drobolectric.graphicsMode=NATIVE)
 *   sleep MS                        waits (background work), printing what the page receives meanwhile
 *   grant / deny PERMISSION...      the user grants / refuses these permissions (answers a pending request)
 *   location LAT LON [ALT]          the device's GPS reports this fix (again each second); location off: GPS off
 *   network off|on                  the device loses / regains its connection
 * $ANSWER in a step is the string the latest call answered. -Dwait=ms: how long a step waits for an answer
 * (default 10000).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // StartApp.startServer writes the app's config before it starts
public class BridgeCall {

    /**
     * The action and extras of the platform's permission request. Matching them tells the system's
     * permission dialog apart from a screen the app starts.
     */
    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** The page's side of the bridge (its cordova.js). */
    PluginHost host;
    WebView pageView;
    String origin;
    int calls;
    /** The string the latest call answered ($ANSWER in a step). */
    String answer = "";
    /** The call each callback id belongs to ("SERVICE.ACTION"). */
    final Map<String, String> callNames = new HashMap<>();
    AmplusActivity amplus;
    ActivityController<?> amplusController;
    /** The native screens on top of the web UI, with the activity that started each. */
    final Deque<Activity> screens = new ArrayDeque<>();
    final Map<Activity, Activity> parents = new HashMap<>();
    final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /** The last started activity, and who started it. */
    Intent started;
    Activity starter;
    /** The permission request the system's dialog shows, and the activity that made it. */
    Intent permissionRequest;
    Activity asker;
    /** The services the app started (by class name), running as the system keeps them. */
    final Map<String, ServiceController<?>> services = new HashMap<>();
    int startIds;
    /** The fix the device's GPS reports (step location), and when it last did. */
    Location fix;
    long fixReported;
    /** The device's connection while the network is off (step network). */
    NetworkInfo connection;
    Network network;
    int positions;
    /** The notifications and toasts printed so far. */
    int notifications, toasts;

    @Test
    public void call() throws Exception {
        StartApp.startServer(false);
        try (AutoCloseable storage = StartApp.mountSharedStorage(false)) {
            StartApp.startProcess();
            run();
        } finally {
            StandInServer.stop();
        }
    }

    void run() throws Exception {
        amplus = StartApp.launch(false);
        // The controller is kept so that idle() can notice it now holds a recreated
        // AmplusActivity.
        amplusController = ReflectionHelpers.getField(shadowOf(amplus), "controller");
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).clearNextStartedActivities(); // the start's own (StartApp printed them)
        newPage();
        String script = System.getProperty("script");
        if (script == null) {
            exec(System.getProperty("service", "CoreAndroid"), System.getProperty("action", "clearCache"), System.getProperty("args", "[]"));
            return;
        }
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // $ANSWER is replaced before the line is split. An answer with spaces therefore
            // becomes part of the step's words.
            line = line.replace("$ANSWER", answer);
            System.out.println("> " + line);
            step(line);
        }
    }

    /** The page's cordova.js: prompt("", "gap_init:<bridge mode>") returns the bridge secret. Prints the page. */
    void handshake() throws Exception {
        host = new PluginHost(amplus);
        origin = ReflectionHelpers.getField(host.webView, "loadedUrl"); // the page, not javascript loaded since
        host.handshake(origin);
        System.out.println("[page " + origin + "]");
        System.out.println("  text: " + StartApp.pageText(amplus, origin));
    }

    void step(String line) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The first word names the step. The rest splits into at most three parts so the call's
        // JSON arguments keep their spaces: "call S A [1, 2]" gives S, A and "[1, 2]".
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] p = rest.split("\\s+", 3);
        switch (w[0]) {
            case "call":
                exec(p[0], p[1], p.length > 2 ? p[2] : "[]");
                break;
            case "screen":
                if (started == null) throw new AssertionError("no activity was started");
                // Built from the started intent so the screen gets its extras; setup() runs
                // create, start and resume.
                ActivityController<?> c = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                Activity a = c.get();
                controllers.put(a, c);
                parents.put(a, starter);
                screens.push(a);
                // Cleared so that a second "screen" needs a new start.
                started = null;
                idle();
                printViews(a);
                startedBy(a); // what the screen itself starts (a picker, a camera)
                break;
            case "type":
                ((TextView) view(p[0])).setText(rest.substring(p[0].length()).trim());
                after();
                break;
            case "tap":
                View v = view(p[0]);
                // performClick still runs the listener of a disabled view, while a device tap
                // would not reach it.
                if (!v.isEnabled()) {
                    System.out.println("[tap] #" + p[0] + " is disabled: nothing happens");
                    break;
                }
                v.performClick();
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
                // The screen's own intent is passed back so it matches the request that started it
                // for a result, and its request code is kept.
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
                // Each push gets a newly created service, as FCM delivers to the service class.
                Robolectric.buildService(FcmMessagingService.class).create().get()
                        .onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").setData(data).build());
                after();
                break;
            case "dialog":
                Dialog d = PluginHost.dialog(Dialog.class, null);
                if (d == null) {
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
                // A view not yet laid out has zero size, and createBitmap refuses a zero
                // dimension, so each side is at least 1.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(rest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("[shot] " + name(current()) + " -> " + new File(rest).getAbsolutePath());
                break;
            case "grant":
            case "deny":
                // The permission state changes even with no request pending; only a pending
                // request gets an answer.
                if (w[0].equals("grant")) shadowOf(app).grantPermissions(rest.split("\\s+"));
                else shadowOf(app).denyPermissions(rest.split("\\s+"));
                if (permissionRequest != null) {
                    // the system's dialog answers the activity that asked
                    String[] names = permissionRequest.getStringArrayExtra(PERMISSION_NAMES);
                    int[] results = new int[names.length];
                    for (int i = 0; i < names.length; i++) {
                        // Each result is read back from the app's state, so names not listed in
                        // this step keep their earlier grant.
                        results[i] = app.checkSelfPermission(names[i]);
                        System.out.println("[permission] " + names[i] + (results[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
                    }
                    // The same action, names and results extras as the system's dialog, delivered
                    // to the activity that asked.
                    shadowOf(asker).receiveResult(permissionRequest, Activity.RESULT_OK,
                            new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
                    permissionRequest = null;
                    after();
                }
                break;
            case "location":
                if (rest.equals("off")) {
                    fix = null;
                    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
                    break;
                }
                fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(p[0]));
                fix.setLongitude(Double.parseDouble(p[1]));
                if (p.length > 2) fix.setAltitude(Double.parseDouble(p[2]));
                fix.setAccuracy(10);
                // The feature flags and the enabled provider let the app's location checks pass
                // before the fix arrives.
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
                shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
                // Zero makes the next idle() report the fix at once instead of waiting up to a
                // second.
                fixReported = 0;
                idle();
                break;
            case "network":
                ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                boolean on = rest.equals("on");
                // The device's own connection is captured on the first "network" step only, so
                // "on" can restore it later.
                if (connection == null) {
                    connection = cm.getActiveNetworkInfo();
                    network = cm.getActiveNetwork();
                }
                shadowOf(cm).setActiveNetworkInfo(on ? connection : null);
                shadowOf(cm).setDefaultNetworkActive(on);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                    if (on) callback.onAvailable(network);
                    else callback.onLost(network);
                }
                idle();
                break;
            case "sleep":
                // Wall-clock time, since the plugins work on real background threads.
                long end = System.currentTimeMillis() + Long.parseLong(p[0]);
                while (System.currentTimeMillis() < end) {
                    idle();
                    received(host.pull(), null);
                    newPage();
                    startedBy(current());
                    Thread.sleep(20);
                }
                break;
            default:
                throw new AssertionError("unknown step: " + line);
        }
    }

    /** cordova.exec(ok, fail, service, action, args) == prompt(JSON(args), "gap:" + JSON([secret, service, action, callbackId])) */
    void exec(String service, String action, String args) throws Exception {
        // Callback ids are the service plus a run-wide counter, for example "CoreAndroid1", so
        // each is unique.
        String callbackId = service + (++calls);
        callNames.put(callbackId, service + "." + action);
        System.out.println("[call] cordova.exec(" + service + "." + action + ", " + args + ")");
        String messages = host.post(service, action, args, callbackId);
        waitForPage(callbackId, received(messages, callbackId), amplus);
    }

    /** After an act on a screen or a dialog: what the page receives and what was started. */
    void after() throws Exception {
        waitForPage(null, false, current());
    }

    /**
     * Runs the main looper and does meanwhile what the system does: creates and starts the services
     * the app starts, destroys those stopped, destroys finished screens, follows a recreated
     * AmplusActivity and reports the location fix each second; prints the positions the stand-in stores.
     */
    void idle() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        // One controller per service class: later starts of the same class only deliver
        // onStartCommand, with a growing start id as the system gives.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<?> s = services.get(i.getComponent().getClassName());
            if (s == null) {
                s = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                services.put(i.getComponent().getClassName(), s);
                System.out.println("[service] " + i.getComponent().getShortClassName() + " created");
            }
            s.withIntent(i).startCommand(0, ++startIds);
        }
        Set<String> stopped = new HashSet<>();
        while ((i = shadowOf(app).getNextStoppedService()) != null) stopped.add(i.getComponent().getClassName());
        for (Iterator<Map.Entry<String, ServiceController<?>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<?>> s = it.next();
            // A service goes when stopped from outside or by stopSelf.
            if (stopped.contains(s.getKey()) || shadowOf(s.getValue().get()).isStoppedBySelf()) {
                s.getValue().destroy();
                it.remove();
                System.out.println("[service] " + s.getValue().get().getClass().getSimpleName() + " destroyed");
            }
        }
        for (Activity a : screens) {
            // Finished screens stay in the deque (current() skips them) but are destroyed once.
            if (a.isFinishing() && !a.isDestroyed()) controllers.get(a).pause().stop().destroy();
        }
        if (amplus.isDestroyed() && amplusController.get() != amplus) {
            amplus = (AmplusActivity) amplusController.get(); // recreated (the settings' reload)
            System.out.println("[screen] AmplusActivity recreated");
        }
        // At most once a second, and a copy stamped with the current time, so each report is a
        // fresh fix.
        if (fix != null && System.currentTimeMillis() - fixReported >= 1000) {
            Location l = new Location(fix);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(System.nanoTime());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
            fixReported = System.currentTimeMillis();
        }
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Each counter moves past what it printed, so every notification, toast and stored
        // position prints only once.
        for (; notifications < shown.size(); notifications++)
            System.out.println("[notification] " + shadowOf(shown.get(notifications)).getContentTitle() + ": " + shadowOf(shown.get(notifications)).getContentText());
        for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> stored = FleetOperations.positions();
        for (; positions < stored.size(); positions++) System.out.println("[stand-in] position stored: " + stored.get(positions));
    }

    /**
     * What the WebView was told to load: javascript is printed; a page loads as a WebView does and
     * its cordova.js joins the bridge (a new AmplusActivity's first page has loaded: StartApp.PAGE_LOAD).
     */
    void newPage() throws Exception {
        WebView webView = StartApp.findWebView(amplus.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        boolean js = url != null && url.startsWith("javascript:");
        if (js) System.out.println("[received] " + url);
        // A new handshake follows when the WebView changed or it loaded a page rather than
        // javascript. Only a reload in the same WebView needs the page-load step first.
        if (webView != pageView || url != null && !js) {
            if (webView == pageView) {
                StartApp.pageLoaded(webView);
                shadowOf(Looper.getMainLooper()).idle();
            }
            pageView = webView;
            handshake();
        }
        ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null); // a later load of the same URL is a new load
    }

    /**
     * Results sent later (plugins working on other threads) are pulled as cordova.js does, until the
     * answer to callbackId comes (any message if null), an activity is started for its result (the
     * permission dialog too), a dialog shows or -Dwait ms pass.
     */
    void waitForPage(String callbackId, boolean answered, Activity who) throws Exception {
        Dialog before = PluginHost.dialog(Dialog.class, null);
        // -Dwait, 10000 ms by default, bounds each wait.
        long end = System.currentTimeMillis() + Long.getLong("wait", 10_000);
        do {
            idle();
            answered |= received(host.pull(), callbackId);
            newPage();
            Dialog d = PluginHost.dialog(Dialog.class, null);
            // The single | makes startedBy run even when already answered, so started activities
            // are always recorded. A progress dialog, or the dialog that was already showing, does
            // not end the wait.
            if (startedBy(who) | answered || (d != null && d != before && !(d instanceof ProgressDialog))) break;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        Dialog d = PluginHost.dialog(Dialog.class, null);
        if (d != null && !(d instanceof ProgressDialog)) System.out.println("[dialog] showing (step \"dialog\" prints it)");
    }

    /** Prints what was started meanwhile; true if its starter waits for a result (a screen, the permission dialog). */
    boolean startedBy(Activity who) {
        Application app = ApplicationProvider.getApplicationContext();
        Deque<ShadowActivity.IntentForResult> all = new ArrayDeque<>();
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(app).getNextStartedActivityForResult()) != null) all.push(r); // the latest comes first
        shadowOf(app).clearNextStartedActivities();
        boolean forResult = false;
        for (ShadowActivity.IntentForResult i : all) {
            if (REQUEST_PERMISSIONS.equals(i.intent.getAction())) {
                permissionRequest = i.intent;
                asker = who;
                System.out.println("[permission] " + name(who) + " asks for " + String.join(", ", i.intent.getStringArrayExtra(PERMISSION_NAMES))
                        + " (step grant or deny)");
            } else {
                System.out.println("[started] " + describe(i.intent));
                started = i.intent;
                starter = who;
            }
            // A plain startActivity records request code -1; zero or more means the starter waits
            // for a result.
            forResult |= i.requestCode >= 0;
        }
        return forResult;
    }

    /** Answers the last started intent as the outside app it names would. */
    void play(int resultCode, String file) throws Exception {
        Intent request = started;
        started = null;
        Intent data = null;
        if (file != null) {
            // An EXTRA_OUTPUT URI means the outside app writes there and answers without data.
            // Otherwise the file is answered as the data URI.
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
        // Pushed screens come first, so this is the topmost unfinished one; with none, the web
        // UI's activity.
        for (Activity a : screens) if (!a.isFinishing()) return a;
        return amplus;
    }

    /** The view of that id name; "parent/child" finds the child inside the parent (ids repeated by an included layout). */
    View view(String idName) {
        Activity a = current();
        View v = a.getWindow().getDecorView();
        for (String name : idName.split("/")) {
            int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            // An unknown id name gives 0 and a missing parent gives null; either ends in the error
            // below.
            v = id == 0 || v == null ? null : v.findViewById(id);
        }
        if (v == null) throw new AssertionError(name(a) + " has no view #" + idName);
        return v;
    }

    static Button button(View v, String text) {
        // Only shown buttons count, and text case is ignored, so a hidden button with the same
        // text is never pressed.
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

    /** Prints each message with the call it belongs to; true if one answers callbackId (any, if null). */
    boolean received(String messages, String callbackId) {
        boolean answered = false;
        for (String m : PluginHost.split(messages)) {
            // "S01 CoreAndroid1 sabc" gives id "CoreAndroid1" and the payload at "sabc". With no
            // second space the index is 0 and nothing is taken. Only string payloads become
            // $ANSWER.
            String id = m.startsWith("J") ? null : m.split(" ")[1];
            int payload = m.indexOf(' ', m.indexOf(' ') + 1) + 1;
            if (id != null && payload > 0 && m.startsWith("s", payload)) answer = m.substring(payload + 1);
            System.out.println("[received" + (id == null ? "" : " for " + callNames.get(id)) + "] " + describe(m));
            // With no callback id, any message counts, javascript included.
            answered |= callbackId == null || callbackId.equals(id);
        }
        return answered;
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
        // For example, "S01 CoreAndroid1 sok" prints success, callback=CoreAndroid1, status=1,
        // keepCallback=false and value="ok".
        return (head.charAt(0) == 'S' ? "success" : "error") + " callback=" + m.substring(s1 + 1, s2 < 0 ? m.length() : s2)
                + " status=" + head.substring(2) + " keepCallback=" + (head.charAt(1) == '1') + " value=" + value;
    }
}
