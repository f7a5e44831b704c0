package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PGMessagingPlugin called as the web UI calls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PGMessagingPluginTest {

    static final String SERVICE = "PGMessagingPlugin";

    @Before
    public void noMessagesOnTheDevice() {
        Global.getDatabaseManager().deleteMessages();
    }

    @After
    public void stopServer() {
        PluginHost.logout();
        StandInServer.stop();
    }

    /** A message to a client user reaches that user; unknown logins and oneself are not found. */
    @Test
    public void sendMessageReachesTheRecipient() throws Exception {
        PluginHost page = new PluginHost();
        PluginHost.login("ana", "ana-2024");

        assertTrue(page.send(SERVICE, "SendMessage", "[{\"to\":[\"LUIS\"],\"subject\":\"Hola\",\"body\":\"Te espero a las 9\"}]").ok);
        // kept as sent, not as a message to read
        assertEquals(0, new JSONObject(page.send(SERVICE, "GetPendingMessagesCount", "[]").value).getInt("count"));
        PluginHost.Result refused = page.send(SERVICE, "SendMessage", "[{\"to\":[\"nadie\",\"ana\"],\"subject\":\"Hola\",\"body\":\"x\"}]");
        assertFalse(refused.ok);
        JSONObject error = new JSONArray(refused.value).getJSONObject(0);
        assertEquals(103, error.getInt("errorCode"));
        assertEquals("[\"nadie\",\"ana\"]", error.getJSONArray("userTo").toString());

        PluginHost.login("luis", "luis-2024");
        JSONArray inbox = new JSONArray(page.send(SERVICE, "DownloadMessages", "[{\"boxType\":0,\"count\":10,\"page\":0}]").value);
        assertEquals("Hola", inbox.getJSONObject(0).getString("SUBJECT"));
        assertEquals("1/1/ana", inbox.getJSONObject(0).getString("SOURCE"));
        assertEquals("1/1/luis", inbox.getJSONObject(0).getString("DESTINY"));
    }

    /** Without the server the recipients come from the users stored before: found, but not sent. */
    @Test
    public void recipientsFromTheStoredUsersWhenTheServerIsGone() throws Exception {
        PluginHost page = new PluginHost();
        PluginHost.login("ana", "ana-2024");
        StandInServer.stop();

        PluginHost.Result result = page.send(SERVICE, "SendMessage", "[{\"to\":[\"luis\",\"nadie\"],\"subject\":\"a\",\"body\":\"b\"}]");
        JSONArray errors = new JSONArray(result.value);
        assertEquals(105, errors.getJSONObject(0).getInt("errorCode"));
        assertEquals(103, errors.getJSONObject(1).getInt("errorCode"));
        assertEquals("[\"nadie\"]", errors.getJSONObject(1).getJSONArray("userTo").toString());
    }

    /** Pages of the received list from a date land in the DB; a body is downloaded and read back. */
    @Test
    public void downloadMessagesPagesFromADateAndBodiesAreRead() throws Exception {
        PluginHost page = new PluginHost();
        PluginHost.login("ana", "ana-2024");

        assertEquals("503", ids(page.send(SERVICE, "DownloadMessages", "[{\"boxType\":0,\"count\":1,\"page\":0}]")));
        assertEquals("501", ids(page.send(SERVICE, "DownloadMessages", "[{\"boxType\":0,\"count\":1,\"page\":1}]")));
        assertEquals("", ids(page.send(SERVICE, "DownloadMessages", "[{\"boxType\":0,\"count\":1,\"page\":2}]")));
        assertEquals("503", ids(page.send(SERVICE, "DownloadMessages",
                "[{\"boxType\":0,\"count\":10,\"page\":0,\"dateTime\":\"11/06/2024 00:00:00\"}]")));
        assertEquals("502", ids(page.send(SERVICE, "DownloadMessages", "[{\"boxType\":1,\"count\":10,\"page\":0}]")));
        assertEquals(2, new JSONObject(page.send(SERVICE, "GetPendingMessagesCount", "[]").value).getInt("count"));

        JSONObject row = new JSONObject(page.send(SERVICE, "DownloadMessageBody", "[{\"messageId\":\"501\"}]").value);
        assertEquals("La inspección de la calle Mayor queda pendiente.", row.getString("BODY"));
        assertEquals("INBOX", row.getString("BOX_TYPE"));
        assertEquals(1, new JSONObject(page.send(SERVICE, "GetPendingMessagesCount", "[]").value).getInt("count"));
    }

    /** The server's whole inbox (2, less than a page) already stored: no older messages are left to download. */
    @Test
    public void olderInboxMessagesAreNoneOnceAllAreStored() throws Exception {
        PluginHost.login("ana", "ana-2024");
        MessagingManager.downloadAndInsertNewerInboxMessages();
        assertEquals(2, Global.getDatabaseManager().getMessagesCountByBoxType(MessagingConnector.BoxType.INBOX));

        assertEquals(0, MessagingManager.downloadAndInsertOlderInboxMessages());
    }

    static String ids(PluginHost.Result result) throws Exception {
        assertTrue(result.toString(), result.ok);
        JSONArray messages = new JSONArray(result.value);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            ids.append(i > 0 ? "," : "").append(messages.getJSONObject(i).getString("ID_MESSAGE"));
        }
        return ids.toString();
    }
}
