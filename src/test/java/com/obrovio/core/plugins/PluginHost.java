package com.obrovio.core.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.AssetFilesManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.responses.AppVersionListResponse;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The web UI host (AmplusActivity) and its plugins, called with execute(action, args, callback) as
 * the bridge calls them; results are waited for while the main looper runs.
 */
class PluginHost {

    final AmplusActivity activity;
    final CordovaWebView webView;

    PluginHost() throws Exception {
        // the start's asset install (pages, languages) and language load, as MainActivity leaves them
        java.util.concurrent.CountDownLatch installed = new java.util.concurrent.CountDownLatch(1);
        AssetFilesManager.getInstance(ApplicationProvider.getApplicationContext()).init(installed::countDown);
        while (!installed.await(10, java.util.concurrent.TimeUnit.MILLISECONDS))
            shadowOf(Looper.getMainLooper()).idle();
        Global.loadLanguages();
        activity = Robolectric.buildActivity(AmplusActivity.class).setup().get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        // the login page loads (Robolectric's WebView renders nothing): its client hears it finish
        android.webkit.WebView view = com.obrovio.repsoltrack.StartApp.findWebView(activity.getWindow().getDecorView());
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers of one call (a picker or a refresh may answer later). */
    final List<PluginResult> results = new ArrayList<>();

    PluginResult call(String service, String action, Object... args) throws Exception {
        results.clear();
        CallbackContext callback = new CallbackContext(service + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                synchronized (results) {
                    results.add(result);
                }
            }
        };
        if (!webView.getPluginManager().getPlugin(service).execute(action, new JSONArray(Arrays.asList(args)), callback))
            throw new AssertionError(service + "." + action + " not handled");
        return await();
    }

    /** The first answer; null when none came within 20 s. */
    PluginResult await() throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (results) {
                if (!results.isEmpty())
                    return results.get(0);
            }
            Thread.sleep(10);
        }
        return null;
    }

    static String text(String resource) throws Exception {
        try (InputStream in = PluginHost.class.getClassLoader().getResourceAsStream(resource)) {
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
        FilesManager.saveObjectToFile(Global.getClientDir() + "apps.xml", list);

        for (EntityVersion entity : EntityManager.getAllEntities(app)) {
            dbm.dropTable(entity.getName()); // the database outlives a test in this JVM
            dbm.createEntity(entity);
        }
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
        File file = new File(path.toLowerCase());
        File root = file;
        while (!root.getParentFile().exists())
            root = root.getParentFile();
        if (root != file)
            lowerCaseRoots.add(root);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<html><body>page</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    static final List<File> lowerCaseRoots = new ArrayList<>();

    static void removePages() throws Exception {
        for (File root : lowerCaseRoots)
            if (root.exists())
                try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
                    walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
        lowerCaseRoots.clear();
    }

    /** Rows as downloaded (not to send); the first column is also the row's key ($PK). */
    static void insert(ApplicationVersion app, String entityName, String columns, String... rows) {
        EntityVersion entity = EntityManager.getEntity(entityName, app.getSchemaVersion()).clone();
        Entity data = new Entity(entityName);
        ArrayList<String> states = new ArrayList<>();
        for (String values : rows) {
            EntityRow row = new EntityRow(entityName);
            String[] names = columns.split(","), cells = values.split(",");
            for (int i = 0; i < names.length; i++)
                row.addColumn(names[i], cells[i]);
            row.addColumn("$PK", cells[0]);
            data.addRow(row);
            states.add("Added");
        }
        entity.setXmlDataSerialized(new DataSerialized(data));
        entity.setXmlRowState(states);
        Global.getDatabaseManager().insertEntity(entity);
    }
}
