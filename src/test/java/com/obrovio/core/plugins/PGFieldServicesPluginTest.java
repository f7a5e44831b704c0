package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.server.FieldServicesOperations;
import com.obrovio.server.StandInServer;
import com.obrovio.utils.serializer.Serializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** PGFieldServicesPlugin called as the web UI calls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PGFieldServicesPluginTest {

    static final String SERVICE = "PGFieldServicesPlugin";

    PluginHost page;

    @Before
    public void loggedInWithNothingStored() throws Exception {
        DatabaseManager db = Global.getDatabaseManager();
        db.deleteTemplates();
        db.deleteTasks();
        db.deleteElements();
        db.deleteGroupElements();
        db.deleteAttachments();
        page = new PluginHost();
        PluginHost.login("ana", "ana-2024");
    }

    @After
    public void stopServer() {
        PluginHost.logout();
        Global._App = null;
        StandInServer.stop();
    }

    /** With download the lists come from the server into the DB; they are always read from the DB. */
    @Test
    public void listsRefreshFromTheServerAndAreReadFromTheDatabase() throws Exception {
        String templates = "[{\"download\":%s,\"corrective\":0,\"elementId\":7}]";
        assertEquals("[]", call("GetTemplateList", String.format(templates, false)));
        assertEquals("[{\"id\":10,\"name\":\"Revisión de caldera\"}]", call("GetTemplateList", String.format(templates, true)));
        assertEquals("[{\"id\":11,\"name\":\"Reparación de avería\"}]",
                call("GetTemplateList", "[{\"download\":true,\"corrective\":1,\"elementId\":7}]"));
        assertEquals("[{\"id\":100,\"name\":\"Comprobar presión\"},{\"id\":101,\"name\":\"Limpiar quemador\"}]",
                call("GetTaskList", "[{\"download\":true,\"corrective\":0,\"templateId\":10}]"));
        assertEquals("[{\"id\":7,\"name\":\"Caldera C-7\"},{\"id\":8,\"name\":\"Caldera C-8\"}]",
                call("GetElementList", "[{\"download\":true,\"groupId\":20,\"templateId\":10}]"));

        StandInServer.stop();
        assertEquals("[{\"id\":10,\"name\":\"Revisión de caldera\"}]", call("GetTemplateList", String.format(templates, false)));
        PluginHost.Result refresh = page.send(SERVICE, "GetTemplateList", String.format(templates, true));
        assertFalse(refresh.ok);
        assertEquals(100, new JSONObject(refresh.value).getInt("errorCode")); // ConnectionError
    }

    /** An attachment's content is written to a file; an unknown id answers null, or the server's key. */
    @Test
    public void attachmentIsWrittenToAFile() throws Exception {
        Serializer app = new Serializer();
        app.fromXML("<ApplicationVersion><IdApplication>1</IdApplication></ApplicationVersion>");
        Global._App = new ApplicationVersion();
        Global._App.deserialize(app.getPropertyList());

        assertEquals("[{\"id\":300,\"mime\":\"text\\/plain\",\"name\":\"manual.txt\"}]",
                call("GetAttachmentList", "[{\"download\":true,\"ownerId\":7}]"));
        JSONObject attachment = new JSONObject(call("GetAttachment", "[{\"download\":true,\"id\":300,\"ownerId\":7}]"));
        File file = new File(attachment.getString("path"));
        assertTrue(file.getPath(), file.getPath().endsWith("/fieldservices/7/manual.txt"));
        assertEquals("Manual de la caldera C-7\nPresion de trabajo: 1,5 bar\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        assertEquals("null", call("GetAttachment", "[{\"download\":false,\"id\":999,\"ownerId\":7}]"));
        PluginHost.Result unknown = page.send(SERVICE, "GetAttachment", "[{\"download\":true,\"id\":999,\"ownerId\":7}]");
        assertFalse(unknown.ok);
        assertEquals("{\"errorCode\":101,\"errorMessage\":\"AttachmentNotFound\"}", unknown.value);
    }

    /** The job is stored by the server with its id; a refusal answers the server's message key. */
    @Test
    public void createJobIsStoredAndRefusalsAnswerTheKey() throws Exception {
        String job = "[{\"dateStartJob\":\"2024-06-15T08:00:00\",\"descriptionTask\":\"Revisión anual\",\"descriptionExtended\":\"Con informe\","
                + "\"templateId\":10,\"taskId\":%d,\"elementId\":7,\"responsible\":2,\"refIdJob\":0}]";
        long id = new JSONObject(call("CreateJob", String.format(job, 100))).getLong("result");
        Map<String, String> stored = FieldServicesOperations.job(id);
        assertEquals("100", stored.get("TaskId"));
        assertEquals("10", stored.get("TemplateId"));
        assertEquals("Revisión anual", stored.get("DescriptionTask"));

        PluginHost.Result refused = page.send(SERVICE, "CreateJob", String.format(job, 110));
        assertFalse(refused.ok);
        assertEquals("{\"errorCode\":101,\"errorMessage\":\"TaskNotInTemplate\"}", refused.value);
    }

    String call(String action, String args) throws Exception {
        PluginHost.Result result = page.send(SERVICE, action, args);
        assertTrue(result.toString(), result.ok);
        return result.value;
    }
}
