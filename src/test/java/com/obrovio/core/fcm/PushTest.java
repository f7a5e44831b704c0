package com.obrovio.core.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.plugins.PluginHost;
import com.obrovio.core.push.PushManager;
import com.obrovio.repsoltrack.StartApp;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.server.MessagingOperations;
import com.obrovio.server.RowStore;
import com.obrovio.server.StandInServer;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Jobs 4 and 5: FCM data messages handed to the app's service as FCM does, their commands, the token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    Context context;

    @Before
    public void workManager() {
        context = Global._Context;
        // a device names the app's process after its package; Robolectric's ApplicationInfo leaves it null
        context.getApplicationInfo().processName = context.getPackageName();
        // Messages left by another test would change the inbox counts asserted below.
        Global.getDatabaseManager().deleteMessages();
        // The synchronous executor runs enqueued work at once on the calling thread, so work
        // started by a push has finished when push returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void stopServer() {
        PluginHost.logout();
        // Cleared because a loaded application sends commands straight to the page, which would
        // change the queueing in later tests.
        Global._App = null;
        StandInServer.stop();
    }

    /** FCM's hand-over: the service receives the data message. */
    void push(String alert, String cmds) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        if (alert != null) message.addData("alert", alert);
        if (cmds != null) message.addData("cmds", cmds);
        // setupService creates the service as the system would before the message is handed over.
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(message.build());
        // Work the service posted to the main thread runs before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A notice shows its notification; without an app loaded it waits for DispatchPushCommands. */
    @Test
    public void noticeIsShownAndReachesThePageThroughDispatchPushCommands() throws Exception {
        // A page is opened first, so DispatchPushCommands has an activity with a WebView to load
        // into.
        PluginHost page = new PluginHost();
        push("Revisad el material", "{\"code\":\"0\",\"parameters\":[],\"extras\":{\"zona\":\"norte\"}}");

        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Revisad el material", shadowOf(shown.get(0)).getContentText());
        // Without an application loaded, the command is queued in the pushCommands preference as a
        // single entry.
        assertEquals(1, PreferencesManager.getStringSetPreference(context, "pushCommands", null).size());

        assertTrue(page.send("PGMessagingPlugin", "DispatchPushCommands", "[]").ok);
        String js = shadowOf(StartApp.findWebView(page.activity.getWindow().getDecorView())).getLastLoadedUrl();
        // Queued commands are stored as text and parsed on the page; the direct path below passes
        // an object literal instead.
        assertTrue(js, js.startsWith("javascript:cordova.fireDocumentEvent('pushReceived', {command:JSON.parse("));
        assertTrue(js, js.contains("\\\"zona\\\":\\\"norte\\\"") && js.contains("\\\"code\\\":\\\"0\\\""));
        // Dispatching removes the preference outright rather than leaving an empty set.
        assertNull(PreferencesManager.getStringSetPreference(context, "pushCommands", null));

        // with an application loaded the command goes to the page at once
        Global._App = new ApplicationVersion();
        push("Otra", "{\"code\":\"0\",\"parameters\":[]}");
        js = shadowOf(StartApp.findWebView(page.activity.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:cordova.fireDocumentEvent('pushReceived', {command:{"));
        // Nothing is queued when the command goes straight to the page.
        assertNull(PreferencesManager.getStringSetPreference(context, "pushCommands", null));
    }

    /** Per code: an inbox update downloads the inbox; DEL deletes the rows named; internal codes stay off the page. */
    @Test
    public void commandsRunPerCode() throws Exception {
        PluginHost.login("ana", "ana-2024");
        DatabaseManager db = Global.getDatabaseManager();

        push("Tienes mensajes nuevos", null); // no cmds: an inbox update
        // Waits for at least two, then asserts exactly two, so a duplicate download fails.
        PluginHost.waitFor(() -> db.getMessagesCountByBoxType(MessagingConnector.BoxType.INBOX) >= 2);
        assertEquals(2, db.getMessagesCountByBoxType(MessagingConnector.BoxType.INBOX));

        // Dropped first, so the table starts fresh even if an earlier run left it behind.
        db.execSQL("DROP TABLE IF EXISTS VISITAS");
        db.execSQL("CREATE TABLE VISITAS ([$PK] TEXT, [NOMBRE] TEXT)");
        db.execSQL("INSERT INTO VISITAS VALUES ('a','A'),('b','B'),('c','C')");
        push(null, "{\"code\":\"DEL\",\"parameters\":[\"VISITAS\"]}"); // refused: no keys
        // With only the table name the command does nothing, and all three rows stay.
        assertEquals(3, db.executeSelect("SELECT * FROM VISITAS").length);
        // The parameters after the table name are $PK values: a and c are deleted and b stays.
        push(null, "{\"code\":\"DEL\",\"parameters\":[\"VISITAS\",\"a\",\"c\"]}");
        assertEquals("b", db.executeSelect("SELECT * FROM VISITAS")[0].get("$PK"));
        assertEquals(1, db.executeSelect("SELECT * FROM VISITAS").length);

        // Cleared, so the null check below reflects only the log request.
        PreferencesManager.removePreference(context, "pushCommands");
        push(null, "{\"code\":\"100\",\"parameters\":[\"no-existe.log\"]}"); // log request: internal
        assertNull(PreferencesManager.getStringSetPreference(context, "pushCommands", null));
    }

    /** Command 1 (entity sync) downloads the entity's rows changed on the server since its last download. */
    @Test
    public void entitySyncDownloadsTheRowsChangedSinceTheLastSync() throws Exception {
        PluginHost page = new PluginHost();
        PluginHost.login("ana", "ana-2024");
        // Applications are listed before one is loaded; after LoadApplication with 2, the PEDIDO
        // table exists locally.
        assertTrue(page.send("PGApplicationsPlugin", "GetApplications_", "[]").ok);
        assertTrue(page.send("PGApplicationsPlugin", "LoadApplication", "[\"2\"]").ok);
        DatabaseManager db = Global.getDatabaseManager();
        db.execSQL("DELETE FROM PEDIDO WHERE ID = 1"); // unchanged on the server: not downloaded again
        // Row 2 changes on the server after the load, so the sync must bring it down.
        RowStore.put("1", "PEDIDO", Map.of("ID", "2", "CLIENTE", "Casa Pepe", "ESTADO", "CERRADO"));

        push(null, "{\"code\":\"1\",\"parameters\":[\"2001\"]}"); // PEDIDO's entity version
        // Waits for the new state; the next check confirms that row 1, unchanged on the server,
        // was not brought back.
        PluginHost.waitFor(() -> "CERRADO".equals(db.executeSelect("SELECT ESTADO FROM PEDIDO WHERE ID = 2")[0].get("ESTADO")));
        assertEquals(0, db.executeSelect("SELECT ID FROM PEDIDO WHERE ID = 1").length);
    }

    /** A new token is registered with the server and kept once registered; without a session it is not. */
    @Test
    public void newTokenIsRegisteredAndStored() throws Exception {
        PluginHost.login("ana", "ana-2024");
        // onNewToken only schedules the registration job, so the server has nothing until the job
        // runs.
        Robolectric.setupService(FcmMessagingService.class).onNewToken("tok-1");
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(FcmRegistrationIntentService.JOB_ID, jobs.getAllPendingJobs().get(0).getId());

        // the job's work, as the scheduler runs it
        FcmRegistrationIntentService service = Robolectric.setupService(FcmRegistrationIntentService.class);
        service.onHandleWork(new Intent().putExtra("token", "tok-1"));
        assertEquals("tok-1", MessagingOperations.pushToken("1", "ana"));
        assertEquals("tok-1", PushManager.getToken(context));

        // Without credentials there is no session, so the token is neither registered nor stored.
        Global._Credentials = null;
        service.onHandleWork(new Intent().putExtra("token", "tok-2"));
        assertEquals("tok-1", PushManager.getToken(context));
        // Compared with equals inside assertFalse, so a null from the server also passes.
        assertFalse("tok-2".equals(MessagingOperations.pushToken("1", "ana")));
    }
}
