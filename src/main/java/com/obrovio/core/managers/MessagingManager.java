package com.obrovio.core.managers;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.sqliteprovider.connectors.MessagingConnector.BoxType;
import com.obrovio.utils.DateTime;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the user's messages and the client's message categories in the local store in step with the
 * server.
 *
 * The server lists a user's received or sent messages from a date, a page at a time. Newer messages
 * are those from the date of the newest message stored; older ones are the next page of the whole
 * list after the messages already stored.
 */
public class MessagingManager {

    /** Messages asked for per request. */
    static final int PAGE_SIZE = 30;

    private static final String FIRST_DATE = "1970-01-01T00:00:00";

    /**
     * Downloads the received messages from the newest one stored (all of them the first time).
     */
    public static void downloadAndInsertNewerInboxMessages() throws SoapException, IOException, TokenException {
        downloadAndInsertNewerMessages(BoxType.INBOX);
    }

    public static void downloadAndInsertNewerSentboxMessages() throws SoapException, IOException, TokenException {
        downloadAndInsertNewerMessages(BoxType.SENTBOX);
    }

    /**
     * Downloads the page of received messages after the ones stored.
     * @return number of messages downloaded; 0 when the server has no more
     */
    public static int downloadAndInsertOlderInboxMessages() throws SoapException, IOException, TokenException {
        return downloadAndInsertOlderMessages(BoxType.INBOX);
    }

    public static int downloadAndInsertOlderSentboxMessages() throws SoapException, IOException, TokenException {
        return downloadAndInsertOlderMessages(BoxType.SENTBOX);
    }

    /**
     * Replaces the stored categories with the current user's client's ones.
     */
    public static void downloadAndInsertMessageCategories() throws SoapException, IOException, TokenException {
        UserContract user = Global.getCurrentUser();
        long clientId = user != null ? user.getClient() : 0;
        ArrayList<MessageCategory> categories = ServiceManager.getClientMessageCategories(clientId);
        DatabaseManager databaseManager = Global.getDatabaseManager();
        databaseManager.deleteMessageCategories();
        databaseManager.insertMessageCategories(categories);
    }

    /**
     * Downloads the whole message (with its body) and stores it in the box it is stored in (the
     * inbox if it is not stored yet).
     */
    public static void downloadAndInsertMessage(String messageId) throws SoapException, IOException, TokenException {
        Message message = ServiceManager.getMessageById(messageId);
        if (message == null)
            return;
        message.setDownloaded(true);

        DatabaseManager databaseManager = Global.getDatabaseManager();
        BoxType boxType = BoxType.INBOX;
        HashMap<String, String> conditions = new HashMap<>();
        conditions.put("ID_MESSAGE", messageId);
        HashMap<String, String>[] rows = databaseManager.getData("_Messages", new String[]{"[BOX_TYPE]"}, conditions);
        if (rows.length > 0 && rows[0].get("BOX_TYPE") != null)
            boxType = BoxType.valueOf(rows[0].get("BOX_TYPE"));

        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);
        databaseManager.insertMessages(messages, boxType);
    }

    /**
     * Sends the message and, once sent, keeps it in the box given.
     */
    public static void sendMessage(Message message, MessagingConnector.BoxType boxType) throws SoapException, IOException, TokenException {
        ServiceManager.sendMessage(message);
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);
        Global.getDatabaseManager().insertMessages(messages, boxType);
    }

    private static void downloadAndInsertNewerMessages(BoxType boxType) throws SoapException, IOException, TokenException {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        String from = FIRST_DATE;
        ArrayList<Message> newest = getStoredMessages(databaseManager, boxType, 0, 1);
        if (!newest.isEmpty() && newest.get(0).getTimestamp() != null)
            from = DateTime.getNETDateTime(newest.get(0).getTimestamp());

        int page = 0;
        ArrayList<Message> messages;
        do {
            messages = getMessagesFromDate(boxType, from, page);
            insertMessages(databaseManager, boxType, messages);
            page++;
        } while (messages != null && messages.size() >= PAGE_SIZE);
    }

    private static int downloadAndInsertOlderMessages(BoxType boxType) throws SoapException, IOException, TokenException {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        int stored = databaseManager.getMessagesCountByBoxType(boxType);
        int page = stored / PAGE_SIZE;
        ArrayList<Message> messages = getMessagesFromDate(boxType, FIRST_DATE, page);
        insertMessages(databaseManager, boxType, messages);
        return databaseManager.getMessagesCountByBoxType(boxType) - stored;
    }

    private static ArrayList<Message> getMessagesFromDate(BoxType boxType, String from, int page) throws SoapException, IOException, TokenException {
        if (boxType == BoxType.INBOX)
            return ServiceManager.getReceivedUserMessagesFromDate(from, PAGE_SIZE, page, false);
        return ServiceManager.getSentUserMessagesFromDate(from, PAGE_SIZE, page, false);
    }

    private static ArrayList<Message> getStoredMessages(DatabaseManager databaseManager, BoxType boxType, int start, int count) {
        if (boxType == BoxType.INBOX)
            return databaseManager.getInboxMessagesByRangeFiltered(start, count, null);
        return databaseManager.getSentboxMessagesByRangeFiltered(start, count, null);
    }

    private static void insertMessages(DatabaseManager databaseManager, BoxType boxType, ArrayList<Message> messages) {
        if (messages != null && !messages.isEmpty())
            databaseManager.insertMessages(messages, boxType);
    }
}
