/*
 * Stand-in for the server's messaging service (wsMessaging) and the security service's user list
 * and push registration (wsSecurity), as the app's WebServiceManager calls them:
 *   SendMessage(Message)                       the message is kept in the recipient's inbox and the
 *                                              sender's sent box (Destination/Source are compound
 *                                              users "client/contract/login")
 *   GetReceivedUserMessagesFromDate / GetSentUserMessagesFromDate(From, Quantity, Page, IsAdmin)
 *                                              the session user's messages from a date, newest first,
 *                                              page Page (from 0) of Quantity; received ones without
 *                                              their body (fetched with GetMessageById)
 *   GetMessageById(MessageId)                  the whole message, nil when the user can't see it
 *   DeleteMessage(MessageId, IsAdmin)          from the user's boxes; IsAdmin deletes it for everyone
 *   GetClientMessageCategories(CustomerId)     the categories of the session's client
 *   GetClientUsers                             the users of the session's client
 *   RegisterPushDeviceEx(AppCode, PushId, AppType, Platform)  keeps the push token of the user
 * Seed: <messageCategory id name color/> and <message id from to category subject timestamp>body
 * </message> elements of a client in server-data.xml.
 */
package com.obrovio.server;

import com.obrovio.server.StandInServer.Client;
import com.obrovio.server.StandInServer.Session;
import com.obrovio.server.StandInServer.SoapFault;
import com.obrovio.server.StandInServer.SoapRequest;
import com.obrovio.server.StandInServer.User;
import com.obrovio.server.StandInServer.Xml;

import org.w3c.dom.Element;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MessagingOperations {

    static final String AMPLUS_FORMAT = "dd/MM/yyyy HH:mm:ss";
    static final String NET_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    final StandInServer mServer;

    /** Messages of each client (by client id), in the order they arrived. */
    final Map<String, List<Msg>> mMessages = new ConcurrentHashMap<>();

    /** Push token of each user: "clientId/login" -> {AppCode, PushId, AppType, Platform}. */
    final Map<String, String[]> mPushDevices = new ConcurrentHashMap<>();

    MessagingOperations(StandInServer server) {
        mServer = server;
        for (Client client : server.mClients) {
            List<Msg> list = new ArrayList<>();
            for (Element e : StandInServer.children(client.mData, "message")) {
                Msg m = new Msg();
                m.mId = Long.parseLong(e.getAttribute("id"));
                m.mClient = client.mId;
                m.mSource = compound(client, client.mUsers.get(e.getAttribute("from")));
                m.mDestination = compound(client, client.mUsers.get(e.getAttribute("to")));
                m.mCategory = e.getAttribute("category").isEmpty() ? "0" : e.getAttribute("category");
                m.mSubject = e.getAttribute("subject");
                m.mTimestamp = e.getAttribute("timestamp");
                m.mMimeType = "text/plain";
                m.mBody = e.getTextContent().trim();
                list.add(m);
            }
            mMessages.put(client.mId, list);
        }
    }

    /** The running server's (for tests and the bridge script). */
    static volatile MessagingOperations sInstance;

    void register() {
        sInstance = this;
        mServer.mSoapOperations.put("SendMessage", this::sendMessage);
        mServer.mSoapOperations.put("GetReceivedUserMessagesFromDate", r -> messagesFromDate(r, true));
        mServer.mSoapOperations.put("GetSentUserMessagesFromDate", r -> messagesFromDate(r, false));
        mServer.mSoapOperations.put("GetMessageById", this::getMessageById);
        mServer.mSoapOperations.put("DeleteMessage", this::deleteMessage);
        mServer.mSoapOperations.put("GetClientMessageCategories", this::getClientMessageCategories);
        mServer.mSoapOperations.put("RegisterPushDeviceEx", this::registerPushDeviceEx);
    }

    /*---------------- operations ----------------*/

    String sendMessage(SoapRequest request) throws SoapFault {
        Session session = mServer.session(request);
        Element e = StandInServer.child(request.mOperation, "Message");
        if (e == null) {
            throw new SoapFault(StandInServer.GENERIC_ERROR, "Falta el mensaje");
        }
        Msg m = new Msg();
        m.mDestination = StandInServer.text(StandInServer.child(e, "Destination"));
        if (user(session.mClient, m.mDestination) == null) {
            throw new SoapFault(StandInServer.GENERIC_ERROR, "Usuario no encontrado: " + m.mDestination);
        }
        m.mClient = session.mClient.mId;
        m.mSource = compound(session.mClient, session.mUser);
        m.mSubject = StandInServer.text(StandInServer.child(e, "Subject"));
        m.mBody = StandInServer.text(StandInServer.child(e, "Body"));
        m.mMimeType = StandInServer.text(StandInServer.child(e, "MimeType"));
        String category = StandInServer.text(StandInServer.child(e, "Category"));
        m.mCategory = category == null ? "0" : category;
        String timestamp = StandInServer.text(StandInServer.child(e, "Timestamp"));
        m.mTimestamp = parse(timestamp, AMPLUS_FORMAT) != null ? timestamp : new SimpleDateFormat(AMPLUS_FORMAT, Locale.ENGLISH).format(new Date());
        List<Msg> messages = mMessages.get(session.mClient.mId);
        synchronized (messages) {
            // the app numbers its messages; a number already used gets the next free one
            long id = parseLong(StandInServer.text(StandInServer.child(e, "Id")));
            long max = 0;
            for (Msg other : messages) {
                max = Math.max(max, other.mId);
                if (other.mId == id) id = 0;
            }
            m.mId = id > 0 ? id : max + 1;
            messages.add(m);
        }
        return new Xml().open("SendMessageResponse", "xmlns", request.mNamespace).close().toString();
    }

    String messagesFromDate(SoapRequest request, boolean received) throws SoapFault {
        Session session = mServer.session(request);
        Date from = parse(request.param("From"), NET_FORMAT);
        if (from == null) {
            throw new SoapFault(StandInServer.GENERIC_ERROR, "Fecha no válida: " + request.param("From"));
        }
        int quantity = (int) parseLong(request.param("Quantity"));
        int page = (int) parseLong(request.param("Page"));
        boolean admin = Boolean.parseBoolean(request.param("IsAdmin"));
        String me = compound(session.mClient, session.mUser);
        List<Msg> found = new ArrayList<>();
        for (Msg m : snapshot(session)) {
            Date date = parse(m.mTimestamp, AMPLUS_FORMAT);
            boolean mine = received ? me.equals(m.mDestination) && !m.mDeletedByDestination
                    : me.equals(m.mSource) && !m.mDeletedBySource;
            if ((mine || admin) && date != null && !date.before(from)) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparing((Msg m) -> parse(m.mTimestamp, AMPLUS_FORMAT)).thenComparing(m -> m.mId).reversed());
        String operation = received ? "GetReceivedUserMessagesFromDate" : "GetSentUserMessagesFromDate";
        Xml x = StandInServer.response(request, operation);
        for (int i = page * quantity; i < found.size() && i < (page + 1) * quantity; i++) {
            found.get(i).write(x, !received);
        }
        return x.close().close().toString();
    }

    String getMessageById(SoapRequest request) throws SoapFault {
        Session session = mServer.session(request);
        Msg m = visible(session, parseLong(request.param("MessageId")));
        Xml x = new Xml().open("GetMessageByIdResponse", "xmlns", request.mNamespace);
        if (m == null) {
            x.element("GetMessageByIdResult", null);
        } else {
            x.open("GetMessageByIdResult");
            m.fields(x, true);
            x.close();
        }
        return x.close().toString();
    }

    String deleteMessage(SoapRequest request) throws SoapFault {
        Session session = mServer.session(request);
        Msg m = visible(session, parseLong(request.param("MessageId")));
        if (m == null) {
            throw new SoapFault(StandInServer.GENERIC_ERROR, "Mensaje no encontrado: " + request.param("MessageId"));
        }
        String me = compound(session.mClient, session.mUser);
        List<Msg> messages = mMessages.get(session.mClient.mId);
        synchronized (messages) {
            if (Boolean.parseBoolean(request.param("IsAdmin"))) {
                messages.remove(m);
            } else {
                if (me.equals(m.mDestination)) m.mDeletedByDestination = true;
                if (me.equals(m.mSource)) m.mDeletedBySource = true;
            }
        }
        return new Xml().open("DeleteMessageResponse", "xmlns", request.mNamespace).close().toString();
    }

    String getClientMessageCategories(SoapRequest request) throws SoapFault {
        Session session = mServer.session(request);
        Xml x = StandInServer.response(request, "GetClientMessageCategories");
        // only the categories of the user's own client
        if (session.mClient.mId.equals(request.param("CustomerId"))) {
            for (Element e : StandInServer.children(session.mClient.mData, "messageCategory")) {
                x.open("MessageCategory")
                        .element("Color", e.getAttribute("color"))
                        .element("IdMessageCategory", e.getAttribute("id"))
                        .element("Name", e.getAttribute("name"))
                        .close();
            }
        }
        return x.close().close().toString();
    }

    String registerPushDeviceEx(SoapRequest request) throws SoapFault {
        Session session = mServer.session(request);
        String pushId = request.param("PushId");
        if (pushId == null || pushId.isEmpty()) {
            return StandInServer.result(request, "RegisterPushDeviceEx", "false");
        }
        mPushDevices.put(session.mClient.mId + "/" + session.mUser.mLogin, new String[]{request.param("AppCode"), pushId,
                request.param("AppType"), request.param("Platform")});
        return StandInServer.result(request, "RegisterPushDeviceEx", "true");
    }

    /*---------------- helpers ----------------*/

    /** Push token registered for a user (tests, the bridge script). */
    public static String pushToken(String clientId, String login) {
        MessagingOperations ops = sInstance;
        String[] device = ops != null ? ops.mPushDevices.get(clientId + "/" + login) : null;
        return device != null ? device[1] : null;
    }

    List<Msg> snapshot(Session session) {
        List<Msg> messages = mMessages.get(session.mClient.mId);
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** A message the session user sent or received (and has not deleted). */
    Msg visible(Session session, long id) {
        String me = compound(session.mClient, session.mUser);
        for (Msg m : snapshot(session)) {
            if (m.mId == id && ((me.equals(m.mDestination) && !m.mDeletedByDestination)
                    || (me.equals(m.mSource) && !m.mDeletedBySource))) {
                return m;
            }
        }
        return null;
    }

    /** "client/contract/login", as the app's UserContract.getCompoundUser writes it. */
    static String compound(Client client, User user) {
        return user == null ? null : client.mId + "/" + user.mContract + "/" + user.mLogin;
    }

    /** The user of the client a compound user names. */
    static User user(Client client, String compound) {
        if (compound == null) return null;
        User user = client.mUsers.get(compound.substring(compound.lastIndexOf('/') + 1));
        return user != null && compound.equals(compound(client, user)) ? user : null;
    }

    static Date parse(String value, String pattern) {
        if (value == null) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static final class Msg {
        long mId;
        String mClient, mSource, mDestination, mCategory, mSubject, mTimestamp, mMimeType, mBody;
        boolean mDeletedBySource, mDeletedByDestination;

        /** A list item. */
        void write(Xml x, boolean withBody) {
            fields(x.open("Message"), withBody).close();
        }

        Xml fields(Xml x, boolean withBody) {
            if (withBody) x.element("Body", mBody);
            x.element("Category", mCategory)
                    .element("Client", mClient)
                    .element("Destination", mDestination)
                    .element("Downloaded", withBody)
                    .element("Id", mId)
                    .element("MimeType", mMimeType)
                    .element("MsgId", 1)
                    .element("Source", mSource)
                    .element("Subject", mSubject)
                    .element("Timestamp", mTimestamp)
                    .element("Type", "Text");
            return x;
        }
    }
}
