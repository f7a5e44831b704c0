package com.obrovio.repsoltrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.activities.DownloadApplicationsActivity;
import com.obrovio.core.activities.messaging.MessagingActivity;
import com.obrovio.core.activities.settings.SettingsActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.LastSynchroDateManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.plugins.PluginHost;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.server.ApplicationsOperations;
import com.obrovio.server.RowStore;
import com.obrovio.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The application-list page's PGApplicationsPlugin actions, called through the bridge after a login. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ApplicationsTest {

    PluginHost mPage;

    @After
    public void stopServer() throws Exception {
        StandInServer.stop();
        PluginHost.forgetDatabase(); // the process-wide database of this test's app (the next test's app has its own)
    }

    /** Backoffice >= 1.14.4 with SmartDownload: resources and data come in update packages (key, URL polled until ready, zip). */
    @Test
    public void packageDownloadStoresThePackagesTablesAndFiles() throws Exception {
        start("1.14.5.21", true);
        assertOk(call("GetApplications_", "[]"));
        List<String> calls = ApplicationsOperations.calls();
        assertTrue(calls.toString(), calls.contains("GetUpdateFile") && calls.contains("GetUpdateFileKeyByApp") && calls.contains("GetUpdateFileURL"));
        assertFalse(calls.contains("GetDataEntity"));
        assertDownloaded();
        assertTrue(new File(Global.getClientDir(), "cliente.css").exists());
        assertTrue(new File(Path.getDataDir(), "addons.xml").exists());
        assertFalse(new File(Path.getDataDir(), "paths.xml").exists()); // it only names where the platform's files go

        // the next package brings only the changes: a row deleted on the server goes; an entity without changes moves on its date
        String unchanged = LastSynchroDateManager.getLastSynchroDateForEntity("2", "PRODUCTO");
        RowStore.delete("1", "PEDIDO", "ID", "1");
        assertOk(call("GetApplications_", "[]"));
        assertEquals("2", column("SELECT ID FROM PEDIDO ORDER BY ID"));
        assertTrue(unchanged, LastSynchroDateManager.getLastSynchroDateForEntity("2", "PRODUCTO").compareTo(unchanged) > 0);
    }

    @Test
    public void dateBasedListDownloadsAppsDataAndResources() throws Exception {
        start("1.13.0", false);
        assertOk(call("GetApplications_", "[]"));
        List<String> calls = ApplicationsOperations.calls();
        assertTrue(calls.toString(), calls.contains("GetUserApplicationsFromDateByPlatform") && calls.contains("GetFullLastApplicationVersion"));
        assertFalse(calls.contains("GetUpdateFileKeyByApp"));
        assertDownloaded();
    }

    @Test
    public void legacyListByLayoutDownloadsAppsDataAndResources() throws Exception {
        start("1.12.0", true);
        assertOk(call("GetApplications_", "[]"));
        List<String> calls = ApplicationsOperations.calls();
        assertTrue(calls.toString(), calls.contains("GetUserApplicationsByLayout"));
        assertFalse(calls.contains("GetUserApplicationsFromDateByPlatform"));
        assertDownloaded();
    }

    /** Rows newer than the last download come, deleted ones and those that left the filter (anti-filter) go; changed resources are replaced. */
    @Test
    public void secondDownloadBringsOnlyWhatChanged() throws Exception {
        start("1.13.0", false);
        Global._WithAntiFilter = true;
        assertOk(call("GetApplications_", "[]"));

        RowStore.put("1", "PEDIDO", row("ID", "4", "CLIENTE", "Mar Azul", "ESTADO", "ABIERTO"));
        RowStore.put("1", "PEDIDO", row("ID", "2", "CLIENTE", "Casa Pepe", "ESTADO", "CERRADO"));
        RowStore.delete("1", "PEDIDO", "ID", "1");
        RowStore.put("1", "PRODUCTO", row("CODIGO", "TE", "NOMBRE", "Té verde"));
        ApplicationsOperations.touchResource("Main.html", "<html><body>v2</body></html>");
        ApplicationsOperations.setAppNumber("2", "1.1");
        assertOk(call("GetApplications_", "[]"));

        assertEquals("1.1", ApplicationManager.loadAppFromDisk("2").getNumber());
        assertEquals("4", column("SELECT ID FROM PEDIDO ORDER BY ID"));
        assertEquals("Café,Té verde", column("SELECT NOMBRE FROM PRODUCTO ORDER BY CODIGO"));
        assertTrue(FilesUtil.readTextFile(new File(Global.getClientDir(), "2/Main.html")).startsWith("<html><body>v2"));
    }

    /** Platform files whose paths file can't be downloaded are kept as they are. */
    @Test
    public void platformFilesStayWhenTheirPathsCannotBeRead() throws Exception {
        start("1.13.0", false);
        assertOk(call("GetApplications_", "[]"));
        File addons = new File(Path.getDataDir(), "addons.xml");
        assertTrue(addons.exists());

        ApplicationsOperations.failResource("paths.xml");
        assertOk(call("GetApplications_", "[]"));
        assertTrue(addons.exists());
    }

    /** The progress screen the download opens: a row per app, moved by UPDATE_ITEM, closed by CLOSE. */
    @Test
    public void progressScreenFollowsTheBroadcasts() throws Exception {
        start("1.13.0", false);
        assertOk(call("GetApplications_", "[]"));
        Intent intent = null;
        for (Intent next; (next = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(DownloadApplicationsActivity.class.getName())) intent = next;
        }
        ActivityController<DownloadApplicationsActivity> controller = Robolectric.buildActivity(DownloadApplicationsActivity.class, intent).setup();
        DownloadApplicationsActivity screen = controller.get();
        RecyclerView list = screen.findViewById(com.obrovio.core.R.id.list_items);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(screen);
        broadcasts.sendBroadcast(new Intent("com.obrovio.core.action.UPDATE_ITEM").putExtra("progress", 40)
                .putExtra("description", "Datos").putExtra("appId", 2L));
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0);
        assertEquals("Pedidos", ((TextView) row.findViewById(com.obrovio.core.R.id.textTitle)).getText().toString());
        assertEquals(" 40 %", ((TextView) row.findViewById(com.obrovio.core.R.id.textDownloadProgressNumber)).getText().toString());
        assertEquals("Datos", ((TextView) row.findViewById(com.obrovio.core.R.id.textDescription)).getText().toString());
        // without an app id the progress is added to the current row's
        broadcasts.sendBroadcast(new Intent("com.obrovio.core.action.UPDATE_ITEM").putExtra("progress", 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 50 %", ((TextView) list.getChildAt(0).findViewById(com.obrovio.core.R.id.textDownloadProgressNumber)).getText().toString());

        broadcasts.sendBroadcast(new Intent("com.obrovio.core.CLOSE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        controller.destroy();
    }

    @Test
    public void failedDownloadShowsTheSyncErrorDialog() throws Exception {
        start("1.13.0", false);
        ApplicationsOperations.failEntity("PEDIDO");
        call("GetApplications_", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(PluginHost.dialog(AlertDialog.class, LanguageManager.getText("SyncErrorMessage")));
    }

    /** Offline on the login page the apps come from disk, without asking the server. */
    @Test
    public void offlineOnTheLoginPageLoadsTheAppsFromDisk() throws Exception {
        start("1.13.0", false);
        assertOk(call("GetApplications_", "[]"));
        int served = ApplicationsOperations.calls().size();
        PreferencesManager.putBooleanPreference(Global._Context, "loginOffline", true);
        Global._PagesStack.clear();
        Global._PagesStack.push(Global.getLoginUrl());

        assertOk(call("GetApplications_", "[]"));
        assertEquals(served, ApplicationsOperations.calls().size());
        assertTrue(Arrays.asList(Global._Profile.getAppsCostumer()).contains("21")); // the app's version
    }

    @Test
    public void listsAndOpensTheDownloadedApps() throws Exception {
        start("1.13.0", false);
        assertOk(call("GetApplications_", "[]"));

        String list = call("ListApplications_", "[\"{\\\"components\\\":{\\\"listfield\\\":[{\\\"id\\\":\\\"apps\\\"}]}}\"]");
        assertTrue(list, list.contains("\"app_name\":\"Pedidos\"") && list.contains("\"app_id\":\"2\""));
        String apps = call("GetApplicationList", "[]");
        assertTrue(apps, apps.contains("\"alias\":\"pedidos\"") && apps.contains("\"id\":2"));

        String url = payload(call("LoadApplication", "[\"2\"]"));
        assertEquals("file://" + Global.getClientDir() + "2/Main.html", url);
        assertTrue(new File(url.substring("file://".length())).exists());
    }

    @Test
    public void opensTheSettingsAndMessagingScreens() throws Exception {
        start("1.13.0", false);
        Application app = ApplicationProvider.getApplicationContext();
        assertOk(call("OpenConfiguration", "[]"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getShortExtra("type", (short) 0));

        assertOk(call("OpenMessaging", "[]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessagingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** With tracking on and the vehicle question set, a user with no vehicle is asked to link one, and tracking starts. */
    @Test
    public void asksForAVehicleAndStartsTracking() throws Exception {
        start("1.13.0", false);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Global._Config.setAskForVehicle(true);
        Global._Config.setTrackingConfig(new DevConfig(60, 60, DevConfig.DevConfigMode.Tracking, ""));
        assertOk(call("GetApplications_", "[]"));

        assertNotNull(PluginHost.dialog(AlertDialog.class, LanguageManager.getText("NoVehicleLinkMsg")));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** With the CamScanner add-on asked for, its APK (addons.xml's URL) lands in the data directory. */
    @Test
    public void camScannerAddonIsDownloaded() throws Exception {
        start("1.13.0", false);
        AppSettingsManager.getInstance(Global._Context).getSettings().setCamScanner(true);
        assertOk(call("GetApplications_", "[]"));
        assertTrue(new File(Path.getDataDir(), "CamScanner.apk").exists());
    }

    /** Tables filled by the default filter (PEDIDO ESTADO = ABIERTO, its lines, the whole master) and the app's files. */
    static void assertDownloaded() {
        assertEquals("1,2", column("SELECT ID FROM PEDIDO ORDER BY ID"));
        assertEquals("10,11", column("SELECT ID FROM LINEA ORDER BY ID"));
        assertEquals("CAF,TE", column("SELECT CODIGO FROM PRODUCTO ORDER BY CODIGO"));
        assertTrue(new File(Global.getClientDir(), "apps.xml").exists());
        assertTrue(new File(Global.getClientDir(), "2/Main.html").exists());
        assertTrue(new File(Global.getClientDir(), "2.jpg").exists());
    }

    static void assertOk(String message) {
        assertTrue(message, message.startsWith("S01 "));
    }

    /** The string a success message carries. */
    static String payload(String message) {
        return message.substring(message.indexOf(" s") + 2);
    }

    static Map<String, String> row(String... columns) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i += 2) row.put(columns[i], columns[i + 1]);
        return row;
    }

    /** Starts the stand-in (reporting the backoffice version), the app on its login page, and logs in. */
    void start(String platformVersion, boolean smartDownload) throws Exception {
        StartApp.startServer(false);
        ApplicationsOperations.setPlatformVersion(platformVersion);
        File config = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.obrovio.repsoltrack-dataDir")
                .resolve("files").toFile(), "config.xml");
        String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        Files.write(config.toPath(), xml.replace("<SmartDownload>false<", "<SmartDownload>" + smartDownload + "<").getBytes(StandardCharsets.UTF_8));
        mPage = new PluginHost(StartApp.launch(false));
        PluginHost.login("ana", "ana-2024");
    }

    /** cordova.exec as the page does it; the first message the page receives for the call. */
    String call(String action, String args) throws Exception {
        return mPage.send("PGApplicationsPlugin", action, args).message;
    }

    static String column(String sql) {
        StringBuilder out = new StringBuilder();
        for (HashMap<String, String> row : Global.getDatabaseManager().executeSelect(sql)) {
            out.append(out.length() > 0 ? "," : "").append(row.values().iterator().next());
        }
        return out.toString();
    }
}
