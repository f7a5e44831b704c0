package com.obrovio.repsoltrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app the way a user does, with Robolectric as the device, and prints what each screen
 * shows: the launcher (terms page), the acceptance, MainActivity's start-up (permission, asset
 * install) and AmplusActivity with the login page, with the server stand-in (stubs/server) running
 * first, the shared storage (names ignore case) mounted and the manifest's content providers created.
 * Not matched by Surefire's default includes:
 *
 *     mvn -q test -Dtest=StartApp
 *
 * Robolectric's WebView draws nothing and loads nothing: "shows" means the URL the screen loads and
 * the text of that page; page-load events are given to the WebView client as a WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    /** The app's config.xml in its APK assets: copied with the server's address as files/config.xml. */
    static final String CONFIG_ASSET = "src/main/assets/config.xml";

    /** How long MainActivity may take to install the assets and start AmplusActivity. */
    static final long START_TIMEOUT_MS = 60_000;

    @Test
    public void start() throws Exception {
        // The server and its config come first, then the storage, and only then the application:
        // both write or mount what the app reads when it is created.
        startServer(true);
        try (AutoCloseable storage = mountSharedStorage(true)) {
            startProcess();
            launch(true);
        } finally {
            // Stops the server even when mounting, the process start or a screen throws.
            StandInServer.stop();
        }
    }

    /**
     * The device's shared storage, where the app keeps its directory: names looked up ignoring case
     * (as the lower-cased page URLs need) and kept in the case they were made with, mounted with FUSE
     * by tools/shared_storage.py over a temp folder as Robolectric's external storage. Must run
     * before the application is created; closing unmounts it. The mount point's path is lower case
     * (the page URLs are).
     */
    static AutoCloseable mountSharedStorage(boolean print) throws Exception {
        Path dir = Files.createTempDirectory("sdcard");
        // The page URLs are lower case, so a mount point with capitals would never be found
        // through them; fails early rather than showing missing pages.
        if (!dir.toString().equals(dir.toString().toLowerCase())) {
            throw new AssertionError("the shared storage's mount point " + dir + " is not lower case (java.io.tmpdir)");
        }
        Path backing = RuntimeEnvironment.getTempDirectory().create("sdcard-files");
        // The backing folder lives in Robolectric's temp directory; the FUSE view of it is mounted
        // at dir.
        run("/usr/bin/python3", "tools/shared_storage.py", backing.toString(), dir.toString());
        ShadowEnvironment.setExternalStorageDirectory(dir);
        ShadowEnvironment.setExternalStoragePublicDirectory(dir);
        if (print) System.out.println("[storage] shared storage (names ignore case) at " + dir);
        return () -> {
            run("fusermount", "-u", "-z", dir.toString()); // lazily: the app's threads may still hold files open
            // Only possible after the unmount, when dir is an empty folder again.
            Files.delete(dir);
        };
    }

    static void run(String... command) throws Exception {
        // Output is discarded, so a full pipe can never block the process while waitFor waits.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", command) + " failed (exit " + p.exitValue() + ")");
    }

    /**
     * What the process start does before the first activity: the application, then every content
     * provider the manifest declares (androidx.startup's, which initialises WorkManager; ML Kit's),
     * highest initOrder first. Robolectric creates providers only when asked.
     */
    static void startProcess() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // a device names the app's process after its package (WorkManager runs work in that process only)
        app.getApplicationInfo().processName = app.getPackageName();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        // Highest initOrder first, e.g. 100 before 0; equal orders keep the manifest's order
        // because the sort is stable.
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo p : providers) {
            // Passing the ProviderInfo gives each provider its authority and meta-data, which
            // androidx.startup reads to find its initializers.
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    /**
     * Starts the server stand-in (stubs/server) on a free port and points the app at it the way a
     * device is set up: files/config.xml (which Global.loadConfig reads before the asset) holds the
     * server's URL service. Must run before the application is created (@LazyApplication).
     */
    static void startServer(boolean print) throws Exception {
        StandInServer.start();
        String url = StandInServer.getServicesUrl();
        String config = new String(Files.readAllBytes(Paths.get(CONFIG_ASSET)), StandardCharsets.UTF_8);
        // replaceAll changes nothing silently when the tag is absent, so fail here instead of
        // starting with the APK's address.
        if (!config.contains("<URLServices>")) {
            throw new AssertionError(CONFIG_ASSET + " has no <URLServices>");
        }
        // Every <URLServices> and every <Url> get the same URL; [^<]* matches only an element
        // holding plain text.
        config = config.replaceAll("<URLServices>[^<]*</URLServices>", "<URLServices>" + url + "</URLServices>")
                .replaceAll("<Url>[^<]*</Url>", "<Url>" + url + "</Url>");
        // the application's data directory as Robolectric makes it when it creates the application
        File files = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.obrovio.repsoltrack-dataDir")
                .resolve("files").toFile();
        File file = new File(files, "config.xml");
        // A config already there means the data directory was made earlier, and the app may have
        // read the old one; fail rather than overwrite.
        if (file.exists()) {
            throw new AssertionError("the application was created before its config was written (@LazyApplication missing?)");
        }
        files.mkdirs();
        Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        if (print) System.out.println("[server] stand-in at " + url + ", written to " + file);
    }

    /**
     * Launcher → terms (accepted) → MainActivity → AmplusActivity; returns the AmplusActivity once it
     * has loaded its first page.
     */
    static AmplusActivity launch(boolean print) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        if (print) System.out.println("[app] URL service (config): " + (Global._Services != null ? Global._Services.get(0).getUrl() : null));

        // 1. the launcher activity, as the home screen starts it
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first launcher activity the package manager resolves; throws if the manifest
        // declares none.
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        // setClassName changes main itself, so step 5 starts the same class with this intent.
        Activity conditions = Robolectric.buildActivity(launcher, main.setClassName(app, launcher.getName())).setup().get();
        show(print, conditions);

        // 2. the user scrolls the terms to the end and accepts them
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            WebView terms = conditions.findViewById(R.id.webView);
            terms.scrollTo(0, 1);
            if (print) System.out.println("[user] scrolls the terms to the end; accept bar: " + visibility(conditions.findViewById(R.id.layout_bottom)));
            conditions.findViewById(R.id.button_ok).performClick();
            if (print) System.out.println("[user] taps \"" + ((TextView) conditions.findViewById(R.id.button_ok)).getText() + "\"");
            next = shadowOf(app).getNextStartedActivity();
        }
        if (print) System.out.println("[app] " + name(conditions) + (conditions.isFinishing() ? " finished" : " still open") + ", starts " + target(next));

        // 3. MainActivity: permissions, start-up work, asset install; it starts AmplusActivity
        Activity mainActivity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        show(print, mainActivity);
        grantRequestedPermissions(print, mainActivity);
        next = waitForStartedActivity(app, START_TIMEOUT_MS);
        if (next == null) {
            throw new AssertionError(name(mainActivity) + " started nothing within " + START_TIMEOUT_MS + " ms");
        }
        // Up to 50 × 20 ms = 1 s for MainActivity to finish.
        for (int i = 0; i < 50 && !mainActivity.isFinishing(); i++) Thread.sleep(20); // it finishes right after
        if (print) System.out.println("[app] " + name(mainActivity) + (mainActivity.isFinishing() ? " finished" : " still open") + ", starts " + target(next));

        // 4. AmplusActivity: the web UI with the login page
        app.registerActivityLifecycleCallbacks(PAGE_LOAD);
        AmplusActivity amplus = Robolectric.buildActivity(AmplusActivity.class, next).setup().get();
        // Moves the main looper's clock 5 s on, running what was posted for that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the splash image goes after 5 s
        show(print, amplus);

        // 5. a later start goes straight on
        Activity again = Robolectric.buildActivity(launcher, main).setup().get();
        if (print) System.out.println("[app] second start: " + name(again) + (again.isFinishing() ? " finished" : " still open")
                + ", starts " + target(shadowOf(app).getNextStartedActivity()));
        return amplus;
    }

    /** What the user answers to the permission dialog: allow. */
    static void grantRequestedPermissions(boolean print, Activity activity) {
        // Null when the activity asked for no permission; nothing to answer then.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // Granted in the shadow first, so permission checks in the result callback agree with the
        // results passed.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        if (print) System.out.println("[user] allows " + String.join(", ", request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Runs the main looper (and lets background threads work) until an activity of the app is
     * started (the system's permission dialog does not count).
     */
    static Intent waitForStartedActivity(Application app, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time because the asset install runs on background threads in
        // real time; idle only runs the main looper's due tasks.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity removes the intent it returns, so an intent without a
            // component (the permission dialog) is dropped and the next one is looked at.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * The page each AmplusActivity (also a recreated one) loads in onCreate has loaded when the
     * activity is created, before its first frame: Cordova's splash screen holds every frame until
     * then (drawn frames: -Drobolectric.graphicsMode=NATIVE).
     */
    static final Application.ActivityLifecycleCallbacks PAGE_LOAD = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPostCreated(Activity activity, Bundle state) {
            // Only AmplusActivity's WebView; other activities and activities without a WebView are
            // left alone.
            WebView webView = activity instanceof AmplusActivity ? findWebView(activity.getWindow().getDecorView()) : null;
            if (webView != null) pageLoaded(webView);
        }

        public void onActivityCreated(Activity activity, Bundle state) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        public void onActivityDestroyed(Activity activity) {}
    };

    /** Tells the WebView's client that its page started and finished loading, as a WebView does. */
    public static void pageLoaded(WebView webView) {
        // Null when the WebView has loaded nothing; the client then gets a null URL.
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /**
     * Depth-first in child order: the first WebView found wins.
     */
    public static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    static void show(boolean print, Activity a) throws Exception {
        if (!print) return;
        System.out.println("[screen] " + name(a));
        dump(a, a.getWindow().getDecorView(), "  ");
    }

    static void dump(Context ctx, View v, String indent) throws Exception {
        // A view that is not VISIBLE is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            System.out.println(indent + v.getClass().getSimpleName() + " " + url);
            System.out.println(indent + "  page: " + pageText(ctx, url));
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Views with neither text nor id are not printed, but their children still are.
        if (!text.isEmpty() || v.getId() != View.NO_ID)
            System.out.println(indent + v.getClass().getSimpleName() + idName(v) + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(ctx, ((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    /** The visible text of a file:// page (app directory or APK assets). */
    static String pageText(Context ctx, String url) throws Exception {
        if (url == null || !url.startsWith("file://")) return "";
        String html;
        String asset = "file:///android_asset/";
        if (url.startsWith(asset)) {
            try (InputStream in = ctx.getAssets().open(url.substring(asset.length()))) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            File f = new File(url.substring("file://".length()));
            if (!f.isFile()) return "(missing file " + url + ")";
            html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        // Scripts and styles go first so their code does not show as text, then comments, then all
        // other tags; &nbsp; is the only entity turned back into a character.
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?s)<!--.*?-->", " ").replaceAll("<[^>]+>", " ")
                .replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
        // Capped at 400 characters, e.g. a 1,000-character page prints its first 400 and "…".
        return text.length() > 400 ? text.substring(0, 400) + "…" : text;
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    static String visibility(View v) {
        // INVISIBLE and GONE both print as "hidden".
        return v.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    static String name(Activity a) {
        return a.getClass().getSimpleName();
    }

    static String target(Intent i) {
        // An intent without a component, or none at all, prints as "nothing".
        return i == null || i.getComponent() == null ? "nothing" : i.getComponent().getShortClassName();
    }
}
