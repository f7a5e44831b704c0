package com.obrovio.core.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.AssetFilesManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.User;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.repsoltrack.StartApp;
import com.obrovio.server.StandInServer;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.responses.AppVersionListResponse;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The web UI host (AmplusActivity) and its plugins as the tests drive them: an action goes to the
 * plugin the WebView's PluginManager holds (call, exec), or through the WebView's prompt bridge as
 * cordova.js sends it (send); the screens a plugin starts are taken and answered as the system does;
 * dialogs are found by kind and text; a session is opened on the server stand-in as the login leaves
 * it. Every wait runs the main looper.
 */
public class PluginHost {

    public final AmplusActivity activity;
    public final CordovaWebView webView;
    private final CordovaBridge bridge;
    /**
     * Both are set by handshake; until then secret is null and the first send performs the
     * handshake.
     */
    private String origin, secret;
    /**
     * This counter numbers callback ids, so each call gets a distinct id: service1, service2 and
     * so on.
     */
    private int calls;

    /** AmplusActivity as the start leaves it: pages and languages installed, the login page loaded. */
    public PluginHost() throws Exception {
        this(installed());
        // the login page loads (Robolectric's WebView renders nothing): its client hears it finish
        StartApp.pageLoaded(StartApp.findWebView(activity.getWindow().getDecorView()));
        idle();
    }

    /** An AmplusActivity started otherwise (StartApp's launch, or created and resumed but not shown). */
    public PluginHost(AmplusActivity activity) throws Exception {
        this.activity = activity;
        webView = webView(activity);
        // The bridge is a private field of SystemWebViewEngine and is read by reflection; renaming
        // that field breaks this.
        Field engineBridge = SystemWebViewEngine.class.getDeclaredField("bridge");
        engineBridge.setAccessible(true);
        bridge = (CordovaBridge) engineBridge.get(webView.getEngine());
    }

    /** The start's asset install (pages, languages) and language load, as MainActivity leaves them; then the host. */
    private static AmplusActivity installed() throws Exception {
        java.util.concurrent.CountDownLatch installed = new java.util.concurrent.CountDownLatch(1);
        // The install signals through the latch from another thread. Anything it posts to the main
        // looper runs only when the looper is idled, so the loop idles between short waits. There
        // is no time limit: if init never calls back, this loops forever.
        AssetFilesManager.getInstance(ApplicationProvider.getApplicationContext()).init(installed::countDown);
        while (!installed.await(10, java.util.concurrent.TimeUnit.MILLISECONDS))
            idle();
        // Languages are loaded after the install, which places their files.
        Global.loadLanguages();
        return Robolectric.buildActivity(AmplusActivity.class).setup().get();
    }

    /** The login page of a fresh install, its server the stand-in. */
    public static PluginHost loginPage() throws Exception {
        StandInServer.start();
        // The singleton is dropped before initDB, so initDB acts on this test's database.
        forgetDatabase();
        Global.getDatabaseManager().initDB(Global._Context);
        PluginHost page = new PluginHost();
        Global.changeServiceUrl(StandInServer.getServicesUrl());
        return page;
    }

    /** The app's database singleton is dropped: its next use opens the current test's database. */
    public static void forgetDatabase() throws Exception {
        Field database = Global.class.getDeclaredField("DBMGR");
        database.setAccessible(true);
        database.set(null, null);
    }

    /** The CordovaWebView of a Cordova activity (its appView). */
    public static CordovaWebView webView(Activity activity) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    /** The plugin instance the page's cordova.exec(service, ...) reaches. */
    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the action as the bridge does (its raw JSON arguments); the returned call holds what the page receives. */
    public Call exec(String service, String action, String args) throws Exception {
        // The counter is incremented before use, so the first id ends in 1.
        Call call = new Call(service + (++calls), webView);
        // A false return means the plugin does not know the action; that fails here instead of
        // leaving a later await waiting.
        if (!plugin(service).execute(action, args, call))
            throw new AssertionError(service + "." + action + " not handled");
        return call;
    }

    /** The first answer to the action, each argument one element of the arguments. */
    public PluginResult call(String service, String action, Object... args) throws Exception {
        // Each argument becomes one array element as it is. A JSON text passed as a String is sent
        // as a string element: "{\"level\":40}" goes as ["{\"level\":40}"].
        return exec(service, action, new JSONArray(Arrays.asList(args)).toString()).await();
    }

    /** What the page's callback receives; the first result is kept (a live stream may send more). */
    public static final class Call extends CallbackContext {
        /**
         * This is written from the plugins' threads and read by the waiting test thread.
         */
        private volatile PluginResult first;

        Call(String callbackId, CordovaWebView webView) {
            super(callbackId, webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Only the first result is kept; later ones, such as the further results of a kept
            // callback, are dropped.
            if (first == null) first = result;
        }

        /** The first result (plugins answer later from their threads). */
        public PluginResult await() throws InterruptedException {
            return await(null, 0);
        }

        /** The first result; meanwhile a dialog showing dialogText is answered with the button given (DialogInterface.BUTTON_POSITIVE, ...). */
        public PluginResult await(String dialogText, int button) throws InterruptedException {
            waitFor(() -> {
                // The dialog is looked up and clicked on every polling round, so a dialog that
                // appears again is answered again.
                AlertDialog dialog = dialogText != null ? dialog(AlertDialog.class, dialogText) : null;
                if (dialog != null) dialog.getButton(button).performClick();
                return first != null;
            });
            idle(); // what the plugin posted before answering
            return first;
        }

        /**
         * After the first answer, ok, value and errorCode each return at once from the kept
         * result.
         */
        public boolean ok() throws InterruptedException {
            return await().getStatus() == PluginResult.Status.OK.ordinal();
        }

        /** The answer as the page parses it. */
        public String value() throws InterruptedException {
            return await().getMessage();
        }

        /** errorCode of an error answer. */
        public int errorCode() throws Exception {
            // An error answer's message must be a JSON object that has errorCode; otherwise
            // parsing throws.
            if (ok()) throw new AssertionError("not an error: " + value());
            return new JSONObject(value()).getInt("errorCode");
        }
    }

    /** cordova.exec(service, action, args) through the WebView's prompt bridge, as cordova.js sends it: the first message its callback receives. */
    public Result send(String service, String action, String args) throws Exception {
        String callbackId = service + (++calls);
        // A plugin that answers while it executes has its message in post's return, so that is
        // searched before polling.
        Result[] result = {Result.find(post(service, action, args, callbackId), callbackId)};
        // The assignment inside the condition keeps the found result. Messages for other callbacks
        // pulled here are dropped.
        waitFor(() -> result[0] != null || (result[0] = Result.find(pull(), callbackId)) != null);
        idle(); // what the plugin posted before answering
        return result[0];
    }

    /** cordova.exec's prompt(args, "gap:[secret, service, action, callbackId]"): the bridge's messages it returns at once. */
    public String post(String service, String action, String args, String callbackId) {
        // The secret goes in unquoted and the other three are quoted, as in
        // gap:[<secret>,"PGUIPlugin","SetOrientation","PGUIPlugin3"].
        String gap = "gap:[" + secret() + ",\"" + service + "\",\"" + action + "\",\"" + callbackId + "\"]";
        return bridge.promptOnJsPrompt(origin, args, gap);
    }

    /** cordova.js's poll (prompt "gap_poll:secret"): the messages queued for the page since. */
    public String pull() {
        String poll = "gap_poll:" + secret();
        return bridge.promptOnJsPrompt(origin, "", poll);
    }

    /** cordova.js's handshake (prompt "gap_init:0") on first use: the bridge's secret. */
    private String secret() {
        // The handshake uses the URL of the page loaded at first use; a new page needs
        // handshake(origin) again.
        if (secret == null || secret.isEmpty()) handshake(webView.getUrl());
        return secret;
    }

    /** The handshake of the page loaded from origin (a new page's cordova.js makes its own). */
    public void handshake(String origin) {
        this.origin = origin;
        // Any other result is taken as a refusal of the page.
        secret = bridge.promptOnJsPrompt(origin, "", "gap_init:0");
        if (secret == null || secret.isEmpty()) throw new AssertionError("the bridge refused the page " + origin);
    }

    /** The bridge's frames: "<length> <message>" one after the other. */
    public static List<String> split(String frames) {
        List<String> out = new ArrayList<>();
        for (int i = 0; frames != null && i < frames.length(); ) {
            int space = frames.indexOf(' ', i);
            int len = Integer.parseInt(frames.substring(i, space));
            out.add(frames.substring(space + 1, space + 1 + len));
            i = space + 1 + len;
        }
        return out;
    }

    /** What the page's callback receives. */
    public static final class Result {
        public final boolean ok;
        /** The payload as JSON text (strings quoted), "" when none. */
        public final String value;
        /** The bridge's message: S|F, keep callback 1|0, status, callback id, payload. */
        public final String message;

        Result(String message) {
            this.message = message;
            // The first token packs S or F, the keep flag and the status; the second is the
            // callback id; the rest is the payload. For example, "S01 PGUIPlugin1 sdone" gives a
            // value of "\"done\"".
            String[] parts = message.split(" ", 3);
            String payload = parts.length > 2 ? parts[2] : "";
            // A string payload is wrapped in quotes without escaping, a number payload loses its
            // 'n', and 'N' becomes null. Any other payload is kept as sent.
            if (payload.startsWith("s")) payload = "\"" + payload.substring(1) + "\"";
            else if (payload.startsWith("n")) payload = payload.substring(1);
            else if (payload.equals("N")) payload = "null";
            ok = message.charAt(0) == 'S';
            value = payload;
        }

        static Result find(String frames, String callbackId) {
            for (String m : split(frames)) {
                String[] parts = m.split(" ", 3);
                if (parts.length >= 2 && parts[1].equals(callbackId)) return new Result(m);
            }
            return null;
        }

        @Override
        public String toString() {
            return (ok ? "success " : "error ") + value;
        }
    }

    /** The next activity the app starts for a result (the plugins start them from worker threads). */
    public ShadowActivity.IntentForResult nextStarted() throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The assignment inside the condition keeps the started activity that was found.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** The started activity answers: its result reaches the plugin through AmplusActivity. */
    public void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // The result reaches the plugin through AmplusActivity, as the system would deliver it.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    /** Hands the result a screen of ours finished with back to the host. */
    public void answer(ShadowActivity.IntentForResult started, Activity screen) {
        answer(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The last dialog of that kind showing, with that text as its title, message or any other text (any text when null). */
    public static <T extends Dialog> T dialog(Class<T> kind, String text) {
        // The looper is run first, so dialogs that were posted but not yet shown count.
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The search runs from newest to oldest, so the most recent match wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // The list also holds dialogs shown earlier, so only those still showing count.
            if (kind.isInstance(dialog) && dialog.isShowing() && (text == null || shows(dialog.getWindow().getDecorView(), text)))
                return kind.cast(dialog);
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // The whole text must match, not just part of it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Waits (running the main looper) until the condition holds; after a minute fails with the dialogs showing and where the app's threads stand. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        if (!waitFor(60_000, condition)) throw new AssertionError("timed out; dialogs showing:" + showing() + appThreads());
    }

    /** Waits (running the main looper) until the condition holds: false when it still doesn't after ms. */
    public static boolean waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
        // Polling happens every 20 ms with the looper run each round. The condition is checked
        // before the deadline, so one that holds on the last round still passes.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
            idle();
        }
        return true;
    }

    /** The title and message of each dialog showing. */
    private static String showing() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (dialog.isShowing()) out.append(" [").append(shadowOf(dialog).getTitle()).append(": ").append(message != null ? message.getText() : "").append("]");
        }
        return out.toString();
    }

    /** Where each thread that runs the app's code stands (what a wait that timed out waits on). */
    private static String appThreads() {
        StringBuilder out = new StringBuilder();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // Only threads with the app's own frames are listed, each with up to 12 frames.
            if (Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("com.obrovio"))) {
                out.append("\n").append(thread.getName()).append(":");
                Arrays.stream(stack).limit(12).forEach(f -> out.append(" < ").append(f));
            }
        });
        return out.toString();
    }

    /** The login screen's JSON (ScreenDefinition) as loginscreen.html sends it. */
    public static String screen(String user, String password, String client, boolean remember) {
        // The values are inserted without escaping, so a quote or backslash in them breaks the
        // JSON.
        return "[{\"components\":{"
                + "\"textfield\":[{\"id\":\"txtUser\",\"value\":\"" + user + "\"},{\"id\":\"txtClient\",\"value\":\"" + client + "\"}],"
                + "\"password\":[{\"id\":\"txtPass\",\"value\":\"" + password + "\"}],"
                + "\"checkfield\":[{\"id\":\"chRemember\",\"value\":\"" + remember + "\"}]}}]";
    }

    /** The login page's checkLogin with these values (remembered). */
    public PluginResult login(String user, String password, String client) throws Exception {
        return exec("PGLoginPlugin", "checkLogin", screen(user, password, client, true)).await();
    }

    /**
     * Signed in on the server stand-in (started if need be) as the login leaves it: the services list,
     * the session token, the credentials stored, the current user and the client's users.
     */
    public static void login(String login, String password) throws Exception {
        StandInServer.start();
        Global.changeServiceUrl(StandInServer.getServicesUrl());
        // The order matters: the service URL is set first, then the services list, then the login
        // that yields the token. If doLogin throws, nothing is stored.
        Global.changeServices(ServiceManager.getServices());
        Global._Credentials = new Credentials(login, password, "DEMO");
        Global._Token = ServiceManager.doLogin(Global._Credentials);
        DatabaseManager db = Global.getDatabaseManager();
        db.insertCredentials(login, password, "DEMO");
        User user = ServiceManager.getUser();
        // The client and contract ids are narrowed to int.
        db.insertUser(new UserContract(user.getApellido1(), user.getApellido2(), user.getEmail(),
                user.getLogin(), user.getNombre(), (int) user.getrfClient(), (int) user.getrfContract()));
        db.insertUsers(ServiceManager.getClientUsers());
    }

    /** Forgets the session, so later tests start signed out. */
    public static void logout() {
        // The credentials stored in the database stay; only the session in memory is cleared.
        Global._Credentials = null;
        Global._Token = null;
    }

    /** Location on (GPS) with a fix at the given point, as the device's location manager gives it. */
    public static Location locate(double latitude, double longitude) {
        android.content.Context context = ApplicationProvider.getApplicationContext();
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION, true);
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager manager = context.getSystemService(LocationManager.class);
        // The features and the provider are set before the fix is simulated; altitude (650 m) and
        // accuracy (5 m) are the same for every call.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(650);
        location.setAccuracy(5);
        // The fix is stamped with the current time, so it counts as fresh.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        return location;
    }

    static String text(String resource) throws Exception {
        try (InputStream in = PluginHost.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource leaves in null, and readAllBytes then throws a
            // NullPointerException.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Signed in as the login leaves it (credentials stored) with the test application installed as
     * the download leaves it: apps.xml and the app's file, its tables with the masters' rows, and
     * its screens on disk. Returns the app, not loaded yet.
     */
    static ApplicationVersion installApp() throws Exception {
        DatabaseManager dbm = Global.getDatabaseManager();
        // The credentials are set both in the database and in Global, as the login leaves them.
        dbm.insertCredentials("ana", "ana-2024", "DEMO");
        Global._Credentials = new Credentials("ana", "ana-2024", "DEMO");

        new File(Path.getApplicationDir("1")).mkdirs();
        Serializer serializer = new Serializer();
        serializer.fromXML(text("global/app.xml"));
        ApplicationVersion app = new ApplicationVersion();
        app.deserialize(serializer.getPropertyList());
        ApplicationManager.saveAppTodisk(app);
        AppVersionListResponse list = new AppVersionListResponse();
        list.getAppVersions().add(app);
        // apps.xml lists this app only.
        FilesManager.saveObjectToFile(Global.getClientDir() + "apps.xml", list);

        for (EntityVersion entity : EntityManager.getAllEntities(app)) {
            dbm.dropTable(entity.getName()); // the database outlives a test in this JVM
            dbm.createEntity(entity);
        }
        // Rows are inserted only after the tables are recreated.
        insert(app, "TIPOS", "CODIGO,NOMBRE", "T1,Revisión", "T2,Avería");
        insert(app, "ZONAS", "CODIGO,NOMBRE", "Z1,Norte", "Z2,Sur");
        insert(app, "SUBZONAS", "CODIGO,DESCRIPCION,ZONA", "S1,Puerto,Z1", "S2,Faro,Z1", "S3,Playa,Z2");

        for (String screen : new String[]{"main", "other"})
            writePage(Path.getApplicationDir("1") + screen + ".html");
        return app;
    }

    /**
     * A page where navigation finds it: GoTo lower-cases the whole path, which the device's shared
     * storage resolves ignoring case; this host's file system doesn't, so the page is written at
     * the lower-cased path (a lower-case copy of the directories, removed after the test).
     */
    static void writePage(String path) throws Exception {
        // The path is lower-cased in full: ".../Apps/1/Main.html" becomes ".../apps/1/main.html".
        File file = new File(path.toLowerCase());
        File root = file;
        // This walks up to the topmost directory that does not exist yet; that directory is what
        // removePages deletes, and directories that already existed are kept.
        while (!root.getParentFile().exists())
            root = root.getParentFile();
        // When only the file itself is new, it is not recorded and is never removed.
        if (root != file)
            lowerCaseRoots.add(root);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<html><body>page</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * This list is shared by every test in the JVM and emptied by removePages.
     */
    static final List<File> lowerCaseRoots = new ArrayList<>();

    static void removePages() throws Exception {
        for (File root : lowerCaseRoots)
            if (root.exists())
                try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
                    // Entries are deleted in reverse order, so each directory's contents go before
                    // the directory itself.
                    walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
        lowerCaseRoots.clear();
    }

    /** Rows as downloaded (not to send); the first column is also the row's key ($PK). */
    static void insert(ApplicationVersion app, String entityName, String columns, String... rows) {
        // The data and row states are set on a clone, not on the instance EntityManager returns.
        EntityVersion entity = EntityManager.getEntity(entityName, app.getSchemaVersion()).clone();
        Entity data = new Entity(entityName);
        ArrayList<String> states = new ArrayList<>();
        for (String values : rows) {
            EntityRow row = new EntityRow(entityName);
            // Cells are split on commas, so no cell may contain one. A row with fewer cells than
            // columns throws an ArrayIndexOutOfBoundsException.
            String[] names = columns.split(","), cells = values.split(",");
            for (int i = 0; i < names.length; i++)
                row.addColumn(names[i], cells[i]);
            row.addColumn("$PK", cells[0]);
            data.addRow(row);
            // Each row gets one "Added" state, in the same order as the rows.
            states.add("Added");
        }
        entity.setXmlDataSerialized(new DataSerialized(data));
        entity.setXmlRowState(states);
        Global.getDatabaseManager().insertEntity(entity);
    }
}
