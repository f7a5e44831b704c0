package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.PackageStoreManager;
import com.obrovio.core.managers.PendingDataBackupManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.data.PackageStatus;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.core.worker.SynchronizationWorker;
import com.obrovio.core.worker.SystemTimeUpdateWorker;
import com.obrovio.webservice.responses.UserConfigResponse;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.server.RowStore;
import com.obrovio.server.StandInServer;
import com.obrovio.server.SyncOperations;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.responses.AppVersionListResponse;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PGSynchroPlugin.SendData as the web UI calls it (the plugin instance of AmplusActivity's
 * PluginManager), logged in on the server stand-in through ServiceManager, with the application's
 * entity table and pending rows made through the app's own managers.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

    static final String APP_XML = "<ApplicationVersion><IdApplication>1</IdApplication><IdApplicationVersion>11</IdApplicationVersion>"
            + "<Name>Inspecciones</Name><Alias>inspecciones</Alias><SchemaVersion><DefinitionSchema><Principal><Entity><Columns>"
            + field(1, "ID", "LONG", true, true) + field(2, "FECHA", "DATETIME", false, true) + field(3, "DESCRIPCION", "STRING", false, false)
            + field(4, "FOTO", "BINARY", false, false)
            + "</Columns><IdEntityVersion>1001</IdEntityVersion><Identity>100</Identity><Name>INSPECCION</Name></Entity></Principal>"
            + "</DefinitionSchema></SchemaVersion></ApplicationVersion>";

    Context context;
    DatabaseManager db;
    EntityVersion entity;
    PluginHost host;

    static String field(int id, String name, String type, boolean pk, boolean required) {
        return "<FieldVersion><IdField>" + id + "</IdField><Name>" + name + "</Name><FieldType>" + type + "</FieldType><PK>" + pk
                + "</PK><Required>" + required + "</Required></FieldVersion>";
    }

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
        context = ApplicationProvider.getApplicationContext();
        db = Global.getDatabaseManager(context);
        db.dropEntities(null); // the process's database outlives a test
        PluginHost.login("ana", "ana-2024");

        // the downloaded application: apps.xml, its version file, its entity table
        Serializer serializer = new Serializer();
        serializer.fromXML(APP_XML);
        ApplicationVersion app = new ApplicationVersion();
        app.deserialize(serializer.getPropertyList());
        AppVersionListResponse apps = new AppVersionListResponse();
        apps.setAppVersions(new ArrayList<>(Arrays.asList(app)));
        FilesManager.saveObjectToFile(Global.getClientDir(), "apps.xml", apps);
        new File(Path.getApplicationDir("1")).mkdirs();
        ApplicationManager.saveAppTodisk(app);
        entity = app.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity();
        db.createEntity(entity);
        Global._App = app; // the application open (LoadApplication)

    }

    @After
    public void tearDown() {
        SynchroManager.stop(context);
        StandInServer.stop();
    }

    /** Rows saved by a form (INSERT, ready to send), as SaveData stores them. */
    void saveRows(String... columnsAndValues) throws Exception {
        EntityVersion rows = entity.clone();
        ArrayList<EntityRow> list = new ArrayList<>();
        ArrayList<String> states = new ArrayList<>();
        for (String row : columnsAndValues) {
            EntityRow r = new EntityRow(entity.getName());
            for (String pair : row.split(";")) {
                r.addColumn(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            list.add(r);
            states.add("Added");
        }
        rows.setXmlDataSerialized(new DataSerialized(new Entity(entity.getName(), list)));
        rows.setXmlRowState(states);
        db.insertEntity(rows, EntitiesConnector.ActionOperation.INSERT, true);
        Thread.sleep(5); // the send takes the rows changed before it starts
    }

    /** SendData as cordova.exec sends it; the first result the plugin gives. */
    PluginResult sendData(String argsJson) throws Exception {
        return host.exec("PGSynchroPlugin", "SendData", argsJson).await();
    }

    static void assertOk(PluginResult result) {
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    /** Waits until the background send has left nothing pending. */
    static void awaitNothingPending() throws InterruptedException {
        PluginHost.waitFor(() -> EntityManager.getDataPendingCount() == 0);
    }

    /** The device's config.xml with automatic synchronization, loaded as the app loads it. */
    void automaticSynchronization() throws Exception {
        File file = context.getFileStreamPath("config.xml");
        String config = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), config.replaceAll("<Type>[^<]*</Type>", "<Type>Automatic</Type>")
                .replaceAll("<URLServices>[^<]*</URLServices>", "<URLServices>" + StandInServer.getServicesUrl() + "</URLServices>")
                .getBytes(StandardCharsets.UTF_8));
        Global.loadConfig(context);
        Global.changeServices(ServiceManager.getServices());
    }

    HashMap<String, String>[] localRows() {
        return db.executeSelect("select ID, FECHA, DESCRIPCION, [$PK], [$ready_to_send] from INSPECCION order by DESCRIPCION");
    }

    @Test
    public void sendDataSendsThePendingRowsOneByOneAndTakesTheServerIds() throws Exception {
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache", "FECHA=14/12/2026 11:30:00;DESCRIPCION=Farola");
        assertEquals(2, EntityManager.getDataPendingCount());

        assertOk(sendData("[]"));
        assertEquals(0, EntityManager.getDataPendingCount());
        List<Map<String, String>> server = RowStore.rows("1", "INSPECCION");
        assertEquals(2, server.size());
        assertEquals("1", server.get(0).get("ID"));
        assertEquals("Farola", server.get(1).get("DESCRIPCION"));
        assertEquals("2026-12-14T11:30:00", server.get(1).get("FECHA").substring(0, 19));
        assertEquals(0, localRows().length); // a form's rows go once sent ($delete)
    }

    @Test
    public void sendDataAnswersTheCodesOfItsErrors() throws Exception {
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache");

        assertEquals(101, new JSONObject(sendData("[[\"INSPECCION\",\"NOPE\"]]").getMessage()).getInt("errorCode"));
        assertEquals(100, new JSONObject(sendData("[[]]").getMessage()).getInt("errorCode"));
        assertEquals(1, EntityManager.getDataPendingCount()); // an unknown name stops the call before anything is sent

        StandInServer.stop();
        assertEquals(102, new JSONObject(sendData("[\"INSPECCION\"]").getMessage()).getInt("errorCode"));
        assertEquals(1, EntityManager.getDataPendingCount());
    }

    @Test
    public void theBackofficeVersionPicksTheSend() throws Exception {
        String[][] versions = {{"1.14.1", null}, {"1.14.4", "SetDataEntityLangOp"}, {"1.14.5", "SaveEntityData"}};
        for (String[] version : versions) {
            saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=" + version[0]);
            String operationId = db.executeSelect("select [$operation_id] from INSPECCION")[0].get("$operation_id");
            Global.BACKOFFICE_VERSION = version[0];
            assertOk(sendData("[\"INSPECCION\"]"));
            assertEquals(version[0], version[1], SyncOperations.appliedOperation("1", operationId));
        }
        assertEquals(3, RowStore.rows("1", "INSPECCION").size());
    }

    @Test
    public void theAnswerIsMergedIntoTheRowAndARepeatedOperationCountsAsDone() throws Exception {
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache");
        db.setRowsToSend("INSPECCION", null, false); // a row kept once sent
        String updateFields = db.executeSelect("select [$update_fields] from INSPECCION")[0].get("$update_fields");

        assertOk(sendData("[\"INSPECCION\"]"));
        HashMap<String, String> local = localRows()[0];
        assertEquals("1", local.get("ID"));
        assertEquals("1", local.get("$PK"));
        assertEquals("14/12/2026 10:00:00.000", local.get("FECHA")); // as the server wrote it, read back
        assertEquals("false", local.get("$ready_to_send"));

        // the answer never came: the row is pending again, with the same operation id
        db.execSQL("update INSPECCION set ID='', [$PK]='', [$action_operation]='I', [$ready_to_send]='true', [$update_fields]='"
                + updateFields + "'");
        assertOk(sendData("[\"INSPECCION\"]"));
        assertEquals(1, RowStore.rows("1", "INSPECCION").size());
        local = localRows()[0];
        assertEquals("1", local.get("ID"));
        assertEquals("1", local.get("$PK"));
        assertEquals(0, EntityManager.getDataPendingCount());
    }

    @Test
    public void smartSyncSendsAPackageInPartsAndMarksTheRowsTheServerRefuses() throws Exception {
        Global.saveUserConfiguration(context, new UserConfigResponse(2, 0, 0)); // the user's config: send by packages
        File photo = new File(context.getCacheDir(), "foto.jpg");
        byte[] content = new byte[6 * 1024 * 1024]; // over 5 MB: two parts
        new Random(9).nextBytes(content);
        Files.write(photo.toPath(), content);
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache;FOTO=" + photo.getPath(), "DESCRIPCION=Sin fecha");
        db.setRowsToSend("INSPECCION", null, false);

        assertOk(sendData("[]"));

        assertEquals(0, EntityManager.getDataPendingCount());
        List<Map<String, String>> server = RowStore.rows("1", "INSPECCION");
        assertEquals(1, server.size());
        JSONObject blob = new JSONObject(new String(Base64.getDecoder().decode(server.get(0).get("FOTO")), StandardCharsets.UTF_8));
        assertTrue(blob.getString("Name").endsWith("_FOTO.jpg"));
        assertTrue(Arrays.equals(content, Base64.getDecoder().decode(blob.getString("Data"))));
        HashMap<String, String>[] local = localRows();
        assertEquals("1", local[0].get("ID"));
        assertEquals("1", local[0].get("$PK"));
        assertEquals("14/12/2026 10:00:00", local[0].get("FECHA"));
        assertEquals("SYNCERROR_1SYNCERROR_1", local[1].get("$PK"));
        assertEquals("false", local[1].get("$ready_to_send"));
    }

    @Test
    public void aRowEditedWhileItsPackageIsSentStaysPending() throws Exception {
        Global.saveUserConfiguration(context, new UserConfigResponse(2, 0, 0));
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache");
        db.setRowsToSend("INSPECCION", null, false);
        HashMap<String, String> edit = new HashMap<>();
        edit.put("DESCRIPCION", "Bache grande");
        SynchroManager.syncSend(context, new SynchroThread.OnSendDataListener() {
            public void onStopSend() { }
            public void onStartSend() { }
            public void onSendData() { }
            public void onDataProgress(int dataSent, int dataTotal) {
                if (!edit.isEmpty()) db.update("INSPECCION", edit, "", false, true); // the user saves the form meanwhile
                edit.clear();
            }
        });

        assertTrue(edit.isEmpty());
        assertEquals("true", localRows()[0].get("$ready_to_send"));
        assertEquals(1, EntityManager.getDataPendingCount());
    }

    @Test
    public void aPackageTheServerDoesNotKnowIsDroppedAndItsRowsGoInANewOne() throws Exception {
        Global.saveUserConfiguration(context, new UserConfigResponse(2, 0, 0));
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache");
        PackageStoreManager store = new PackageStoreManager(context);
        store.insertPackageState(context, "1#ana#lost", 100, PackageStatus.Received.getStatus(), 1,
                new File(context.getCacheDir(), "lost.zip").getPath());

        assertOk(sendData("[\"INSPECCION\"]"));

        assertFalse(store.isDataPending(context, 100));
        assertEquals(0, EntityManager.getDataPendingCount());
        assertEquals(1, RowStore.rows("1", "INSPECCION").size());
    }

    @Test
    public void theBackgroundWorkersSendThePendingRowsAndTakeTheServerClock() throws Exception {
        automaticSynchronization();
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache");
        Global._Token = null; // a new process: only the stored credentials
        Global._Credentials = null;

        assertEquals(ListenableWorker.Result.success(),
                TestWorkerBuilder.from(context, SynchronizationWorker.class, Executors.newSingleThreadExecutor()).build().doWork());
        awaitNothingPending();
        assertEquals(1, RowStore.rows("1", "INSPECCION").size());

        assertEquals(ListenableWorker.Result.success(),
                TestWorkerBuilder.from(context, SystemTimeUpdateWorker.class, Executors.newSingleThreadExecutor()).build().doWork());
        long offset = Long.parseLong(PreferencesManager.getStringPreference(context, "systemUtcOffset", null));
        assertTrue(Math.abs(offset) < 60_000); // the stand-in runs on this machine's clock
    }

    @Test
    public void automaticSynchronizationSendsOnItsScheduleUntilStopped() throws Exception {
        automaticSynchronization();
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache");

        SynchroManager.start(context, true); // as the applications download ends
        assertTrue(SynchroManager.isRunning());
        awaitNothingPending();
        assertEquals(1, RowStore.rows("1", "INSPECCION").size());

        SynchroManager.stop(context);
        PluginHost.waitFor(() -> !SynchroManager.isRunning());
    }

    @Test
    public void aSendCutOffByTheNetworkStillEndsForItsListeners() throws Exception {
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache");
        StandInServer.stop();
        int[] stops = {0};
        SynchroThread.OnSendDataListener listener = new SynchroThread.OnSendDataListener() {
            public void onStopSend() { stops[0]++; }
            public void onStartSend() { }
            public void onSendData() { }
            public void onDataProgress(int dataSent, int dataTotal) { }
        };

        try {
            SynchroManager.syncSend(context, listener);
            fail("sent to a stopped server");
        } catch (IOException expected) {
        }
        assertEquals(1, stops[0]);

        SynchroManager.addOnSendDataListener(listener); // to the send thread the first send made
        assertEquals(102, new JSONObject(sendData("[\"INSPECCION\"]").getMessage()).getInt("errorCode"));
        assertEquals(2, stops[0]);
        assertEquals(1, EntityManager.getDataPendingCount());
    }

    @Test
    public void aRequiredPhotoThatCannotBeReadKeepsTheRowPending() throws Exception {
        entity.getColumnByName("FOTO").setRequired(true); // the application's photo is required
        File photo = new File(context.getCacheDir(), "foto.jpg");
        photo.mkdirs(); // a directory: nothing to read
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache;FOTO=" + photo.getPath());

        assertOk(sendData("[\"INSPECCION\"]"));

        assertEquals(1, EntityManager.getDataPendingCount());
        assertEquals(0, RowStore.rows("1", "INSPECCION").size());
    }

    @Test
    public void thePendingRowsAndTheirFilesAreBackedUp() throws Exception {
        File photo = new File(context.getCacheDir(), "foto.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        saveRows("FECHA=14/12/2026 10:00:00;DESCRIPCION=Bache;FOTO=" + photo.getPath());

        File zip = PendingDataBackupManager.INSTANCE.createBackup(context);

        File dir = new File(context.getCacheDir(), "unzipped");
        dir.mkdirs();
        File sqlite = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName());
                Files.write(f.toPath(), in.readAllBytes());
                if (f.getName().endsWith(".sqlite")) sqlite = f;
            }
        }
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "foto.jpg").toPath())));
        HashMap<String, String>[] rows = new DatabaseManager(sqlite.getPath(), "").executeSelect("select DESCRIPCION from INSPECCION");
        assertEquals(1, rows.length);
        assertEquals("Bache", rows[0].get("DESCRIPCION"));
    }
}
