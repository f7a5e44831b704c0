package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.utils.serializer.JsonHelper;

import java.util.ArrayList;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * The user's messages (_Messages, one row per message in the box it belongs to) and the client's
 * message categories (_MessageCategories). The _Messages column names are the keys the web UI
 * receives. Message lists come newest first.
 */
public class MessagingConnector extends BaseConnector {

    public enum BoxType {
        INBOX,
        SENTBOX,
        OUTBOX
    }

    /**
     * readMessages reads these columns by position (0 is ID_MESSAGE, 11 is REF_CATEGORY). A column
     * moved or inserted here must also be moved in readMessages.
     */
    private static final String COLUMNS = "[ID_MESSAGE],[REF_MSGID],[REF_CLIENT],[SUBJECT],[SOURCE],[DESTINY],[TIMESTAMP],[BOX_TYPE],[MIME_TYPE],[DOWNLOADED],[BODY],[REF_CATEGORY]";

    // TIMESTAMP is "dd/MM/yyyy HH:mm:ss": reordered to yyyyMMdd HH:mm:ss so it sorts by date.
    private static final String NEWEST_FIRST = " ORDER BY substr([TIMESTAMP],7,4)||substr([TIMESTAMP],4,2)||substr([TIMESTAMP],1,2)||substr([TIMESTAMP],11) DESC, [ID_MESSAGE] DESC";

    public MessagingConnector(String key) {
        super(key);
    }

    /**
     * Creates the tables that do not exist yet; existing tables and their rows are kept.
     */
    public void initDB() {
        // A column added to this statement later is not added to a table that already exists.
        // ID_MESSAGE is the INTEGER PRIMARY KEY that the replace on insert matches on.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS _Messages ([ID_MESSAGE] INTEGER PRIMARY KEY, [REF_MSGID] INTEGER, [REF_CLIENT] INTEGER, "
                + "[SUBJECT] TEXT, [SOURCE] TEXT, [DESTINY] TEXT, [TIMESTAMP] TEXT, [BOX_TYPE] TEXT, [MIME_TYPE] TEXT, "
                + "[DOWNLOADED] TEXT, [BODY] TEXT, [REF_CATEGORY] INTEGER)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS _MessageCategories ([ID] INTEGER PRIMARY KEY, [DATA] TEXT)");
    }

    public void insertInboxMessages(ArrayList<Message> messages) {
        insertMessages(messages, BoxType.INBOX);
    }

    public void insertSentboxMessages(ArrayList<Message> messages) {
        insertMessages(messages, BoxType.SENTBOX);
    }

    /**
     * Stores the messages in the box; a message already stored with the same id is replaced (e.g.
     * by the same message with its body downloaded, or moved from OUTBOX once sent).
     */
    public void insertMessages(ArrayList<Message> messages, BoxType boxType) {
        // A null list stores nothing. An empty list commits an empty transaction.
        if (messages == null)
            return;
        // Either all messages are stored or none are. If the loop throws, for example on a null
        // element, endTransaction runs without the success mark and rolls back the rows already
        // written.
        beginTransaction();
        try {
            for (Message message : messages) {
                ContentValues values = new ContentValues();
                values.put("[ID_MESSAGE]", message.getId());
                values.put("[REF_MSGID]", message.getMsgId());
                values.put("[REF_CLIENT]", message.getClient());
                values.put("[SUBJECT]", message.getSubject());
                values.put("[SOURCE]", message.getSource());
                values.put("[DESTINY]", message.getDestination());
                values.put("[TIMESTAMP]", message.getTimestamp());
                // The box is stored as the enum name. Renaming a BoxType constant leaves its
                // stored rows out of every box query.
                values.put("[BOX_TYPE]", boxType.name());
                values.put("[MIME_TYPE]", message.getMimeType());
                // Stored as the text "true" or "false". The not-downloaded count compares against
                // 'true'.
                values.put("[DOWNLOADED]", String.valueOf(message.getDownloaded()));
                values.put("[BODY]", message.getBody());
                values.put("[REF_CATEGORY]", message.getCategory());
                // Replace deletes the old row with this id and inserts the new one. Every column,
                // the box included, takes the new values.
                mDb.insertWithOnConflict("_Messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public ArrayList<Message> getOutboxMessages() {
        return readMessages("SELECT " + COLUMNS + " FROM _Messages WHERE [BOX_TYPE]=?" + NEWEST_FIRST,
                new String[]{BoxType.OUTBOX.name()});
    }

    public Message getMessageById(String id) {
        ArrayList<Message> messages = readMessages("SELECT " + COLUMNS + " FROM _Messages WHERE [ID_MESSAGE]=?", new String[]{id});
        // null when no message has the id.
        return messages.isEmpty() ? null : messages.get(0);
    }

    public void deleteMessageById(String id) {
        mDb.delete("_Messages", "[ID_MESSAGE]=?", new String[]{id});
    }

    public void deleteMessages() {
        // Empties every box; categories are kept.
        mDb.delete("_Messages", null, null);
    }

    public int getMessagesCountByBoxType(BoxType boxType) {
        return count("SELECT COUNT(*) FROM _Messages WHERE [BOX_TYPE]=?", new String[]{boxType.name()});
    }

    /**
     * Messages of the box whose body has not been downloaded yet.
     */
    public int getNotDownloadedMessagesCountByBoxType(BoxType boxType) {
        // A row whose DOWNLOADED is NULL is not counted either, since NULL<>'true' is not true.
        return count("SELECT COUNT(*) FROM _Messages WHERE [BOX_TYPE]=? AND [DOWNLOADED]<>'true'", new String[]{boxType.name()});
    }

    /**
     * Categories classify received messages, so only INBOX messages are counted.
     */
    public int getMessagesCountByCategory(long idCategory) {
        // The id is bound as text. The INTEGER affinity of REF_CATEGORY makes '7' compare equal to
        // 7.
        return count("SELECT COUNT(*) FROM _Messages WHERE [BOX_TYPE]=? AND [REF_CATEGORY]=?",
                new String[]{BoxType.INBOX.name(), String.valueOf(idCategory)});
    }

    public ArrayList<Message> getInboxMessagesByRangeFiltered(int start, int count, Message filter) {
        return getMessagesByRangeFiltered(BoxType.INBOX, null, start, count, filter);
    }

    public ArrayList<Message> getSentboxMessagesByRangeFiltered(int start, int count, Message filter) {
        return getMessagesByRangeFiltered(BoxType.SENTBOX, null, start, count, filter);
    }

    public ArrayList<Message> getOutboxMessagesByRangeFiltered(int start, int count, Message filter) {
        return getMessagesByRangeFiltered(BoxType.OUTBOX, null, start, count, filter);
    }

    public ArrayList<Message> getMessagesByCategoryAndBoxTypeRangeFiltered(long idCategory, BoxType boxType, int start,
                                                                          int count, Message filter) {
        return getMessagesByRangeFiltered(boxType, idCategory, start, count, filter);
    }

    /**
     * count messages from position start. A filter's subject, source and destination, those that
     * are set, are searched as text inside the message's: a message matching any of them is kept.
     */
    private ArrayList<Message> getMessagesByRangeFiltered(BoxType boxType, Long idCategory, int start, int count,
                                                          Message filter) {
        ArrayList<String> args = new ArrayList<>();
        // args must follow the order in which the ? marks are appended: box, category, text
        // filters, offset, count.
        StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM _Messages WHERE [BOX_TYPE]=?");
        args.add(boxType.name());
        if (idCategory != null) {
            sql.append(" AND [REF_CATEGORY]=?");
            args.add(String.valueOf(idCategory));
        }
        if (filter != null) {
            StringBuilder text = new StringBuilder();
            addLike(text, args, "[SUBJECT]", filter.getSubject());
            addLike(text, args, "[SOURCE]", filter.getSource());
            addLike(text, args, "[DESTINY]", filter.getDestination());
            // When no text field of the filter is set, every message of the box (and category) is
            // kept.
            if (text.length() > 0)
                sql.append(" AND (").append(text).append(")");
        }
        // LIMIT takes offset then count: start 20 and count 10 give the 21st to 30th newest. A
        // negative count means no upper bound in SQLite.
        sql.append(NEWEST_FIRST).append(" LIMIT ?,?");
        args.add(String.valueOf(start));
        args.add(String.valueOf(count));
        return readMessages(sql.toString(), args.toArray(new String[0]));
    }

    private static void addLike(StringBuilder text, ArrayList<String> args, String column, String value) {
        if (value == null || value.isEmpty())
            return;
        // Fields are joined with OR, so a message matching any one of them is kept.
        if (text.length() > 0)
            text.append(" OR ");
        text.append(column).append(" LIKE ? ESCAPE '\\'");
        // Backslash is escaped first so that the escapes added for % and _ are not doubled. For
        // example, "50%_off" becomes "%50\%\_off%" and is matched literally anywhere in the
        // column.
        args.add("%" + value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
    }

    /* _MessageCategories */

    public void insertMessageCategories(ArrayList<MessageCategory> categories) {
        if (categories == null)
            return;
        beginTransaction();
        try {
            for (MessageCategory category : categories) {
                ContentValues values = new ContentValues();
                values.put("[ID]", category.getIdMessageCategory());
                // The whole category is kept as JSON. ID repeats its id for the key and the
                // ordering.
                values.put("[DATA]", JsonHelper.toJson(category));
                mDb.insertWithOnConflict("_MessageCategories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public ArrayList<MessageCategory> getMessageCategories() {
        return readCategories("SELECT [DATA] FROM _MessageCategories ORDER BY [ID]", null);
    }

    public MessageCategory getMessageCategoryById(long id) {
        ArrayList<MessageCategory> list = readCategories("SELECT [DATA] FROM _MessageCategories WHERE [ID]=?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    public void deleteMessageCategories() {
        mDb.delete("_MessageCategories", null, null);
    }

    /* helpers */

    private ArrayList<Message> readMessages(String sql, String[] args) {
        ArrayList<Message> messages = new ArrayList<>();
        Cursor cursor = mDb.rawQuery(sql, args);
        // Indexes follow COLUMNS. Index 7, the box, is not copied into the Message.
        while (cursor.moveToNext()) {
            Message message = new Message();
            message.setId(cursor.getLong(0));
            message.setMsgId(cursor.getLong(1));
            message.setClient(cursor.getInt(2));
            message.setSubject(cursor.getString(3));
            message.setSource(cursor.getString(4));
            message.setDestination(cursor.getString(5));
            message.setTimestamp(cursor.getString(6));
            message.setMimeType(cursor.getString(8));
            message.setDownloaded(getBoolean(cursor.getString(9)));
            message.setBody(cursor.getString(10));
            message.setCategory(cursor.getLong(11));
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    private ArrayList<MessageCategory> readCategories(String sql, String[] args) {
        ArrayList<MessageCategory> list = new ArrayList<>();
        Cursor cursor = mDb.rawQuery(sql, args);
        while (cursor.moveToNext())
            list.add(JsonHelper.fromJson(cursor.getString(0), MessageCategory.class));
        cursor.close();
        return list;
    }

    private int count(String sql, String[] args) {
        Cursor cursor = mDb.rawQuery(sql, args);
        // No row gives 0.
        int total = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return total;
    }
}
