/*
 * Connects a Cordova web layer to the app's messaging back end: execute maps an action name to a
 * handler that runs on Cordova's thread pool and answers through the CallbackContext it was given.
 * Sending parses recipients, subject and body and validates them. It then loads the user list from
 * the service, falling back to the local database, and sends one message per matched recipient,
 * gathering failures into a JSON error array. Downloading pulls received or sent messages from the
 * service, stores them locally and returns them as JSON, while a body download fetches one message
 * and reads it back from the local table. Push commands saved in preferences are replayed into the
 * web view as document events and then cleared.
 */
package com.obrovio.core.plugins;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGMessagingPlugin extends BasePlugin {

  /**
   * Box codes sent by the web layer in boxType; downloadMessages treats only 0 as received mail,
   * and convertToMessageResponse turns each code into its label.
   */
  private final int INBOX = 0;
  private final int SENTBOX = 1;
  private final int OUTBOX = 2;
  /**
   * Set by each SendMessage task before sendMessages runs, and read by getUser and
   * compoundMessage; the work runs on the pool after the synchronized execute has returned, so
   * concurrent sends share these two fields.
   */
  UserContract mCurrentUser;
  /**
   * Replaced on each send by downloadUsersList, from the service or from the local cache.
   */
  ArrayList<UserContract> mUsersList;
  private String TAG = "PGMessaging";

  /**
   * Known actions only schedule pooled work and return true at once, so their results arrive later
   * through callbackContext. An unknown action returns false, which Cordova reports as an invalid
   * action, and an exception thrown while scheduling goes to error.
   */
  @Override
  public synchronized boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Kept on the base class as the latest context; the handlers below are given this call's
    // context directly.
    super.callbackContext = callbackContext;
    Log.d("Plugin", action);
    try {
      if (action.equals("SendMessage")) {
        sendMessage(action, args, callbackContext);
        return true;
      } else if (action.equals("GetPendingMessagesCount")) {
        getPendingMessagesCount(action, args, callbackContext);
        return true;
      } else if (action.equals("DownloadMessages")) {
        downloadMessages(action, args, callbackContext);
        return true;
      } else if (action.equals("DownloadMessageBody")) {
        downloadMessageBody(action, args, callbackContext);
        return true;
      } else if (action.equals("DispatchPushCommands")) {
        dispatchPushCommands(action, args, callbackContext);
        return true;
      }
    } catch (Exception ex) {
      error(callbackContext, action, ex);
    }
    return false;
  }

  /**
   * Reads the JSON text in args[0] into SendMessageParams; an empty args array gets the
   * insufficient-params reply, and a parse or send failure goes to error.
   */
  private void sendMessage(final String action, final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        if (args.length() > 0) {
          try {
            SendMessageParams params = JsonHelper.fromJson(args.getString(0), SendMessageParams.class);
            if (checkIfCorrectSendMessageParams(callbackContext, params)) {
              // Must be set before sendMessages, because getUser and compoundMessage dereference
              // the current user.
              mCurrentUser = Global.getCurrentUser();
              sendMessages(callbackContext, params);
            }
          } catch (Exception ex) {
            error(callbackContext, action, ex);
          }
        } else {
          sendInsuficientParams(callbackContext);
        }
      }
    });
  }

  /**
   * Runs the count query on the pool; no arguments are read.
   */
  private void getPendingMessagesCount(final String action, final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          getPendingMessagesCount(callbackContext);
        } catch (Exception ex) {
          error(callbackContext, action, ex);
        }
      }
    });
  }

  /**
   * Checks all three fields before answering, so the caller gets every problem at once: no
   * recipients plus an empty body yields an ERROR array with codes 100 and 102. Returns true only
   * when nothing was reported; on false the callback has already been answered.
   */
  private boolean checkIfCorrectSendMessageParams(CallbackContext callbackContext, SendMessageParams params) throws JSONException {
    JSONArray errorList = new JSONArray();
    if (params.getTo() == null || params.getTo().length == 0)
      errorList.put(generateError(MessagingError.MissingUser, "Falta indicar usuarios de destino"));
    if (params.getSubject() == null || params.getSubject().length() == 0)
      errorList.put(generateError(MessagingError.MissingSubject, "Falta el asunto del mensaje"));
    if (params.getBody() == null || params.getBody().length() == 0)
      errorList.put(generateError(MessagingError.MissingBody, "Falta el contenido del mensaje"));
    if (errorList.length() > 0) {
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorList));
      return false;
    }
    return true;
  }

  /**
   * Sends to each login in turn and keeps going after failures; it answers success only when no
   * error was recorded, and otherwise returns one ERROR array even if some messages went out.
   */
  private void sendMessages(CallbackContext callbackContext, SendMessageParams params) throws JSONException {
    String[] to = params.getTo();
    JSONArray errorList = new JSONArray();
    if (to != null && to.length > 0) {
      try {
        // Reaching the catch means even the local fallback failed, so the reply is code 106 and
        // nothing is sent.
        downloadUsersList();
      } catch (Exception e) {
        errorList.put(0, generateError(MessagingError.UsersNotAvailable, "No se pudo obtener la lista de usuarios"));
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorList));
        return;
      }
      ArrayList<String> usersNotFound = new ArrayList<>();
      // The first kind of error reported takes index 0, the other kind index 1
      int notFoundIndex = 0;
      // Later errors of the same kind overwrite their slot, so at most two entries exist. Example:
      // to = [a, b] with a unknown and b failing puts the 103 entry at index 0 (sendErrorIndex
      // becomes 1) and the 105 entry at index 1.
      int sendErrorIndex = 0;
      for (String login : to) {
        UserContract userTo = getUser(login);
        if (userTo != null) {
          try {
            sendMessage(userTo, params.getSubject(), params.getBody());
          } catch (Exception ex) {
            if (errorList.length() == 0) {
              notFoundIndex = 1;
            }
            errorList.put(sendErrorIndex, generateError(MessagingError.SentBoxStored, ex.getMessage()));
          }
        } else {
          // getUser also returns null for the sender's own login, so addressing oneself is
          // reported as user not found.
          usersNotFound.add(login);
          if (errorList.length() == 0) {
            sendErrorIndex = 1;
          }
          errorList.put(notFoundIndex, generateError(MessagingError.UserNotFound, "Usuario no encontrado"));
        }
      }
      if (errorList.length() == 0) {
        callbackContext.success();
        return;
      } else if (usersNotFound.size() > 0) {
        String[] usersNotFoundAry = new String[usersNotFound.size()];
        usersNotFound.toArray(usersNotFoundAry);
        try {
          // Every unmatched login is attached to the single not-found entry, giving userTo: [a, c]
          // when both a and c were unknown.
          errorList.getJSONObject(notFoundIndex).put("userTo", getJsonArray(usersNotFoundAry));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } else {
      errorList.put(0, generateError(MessagingError.UserNotFound, "Usuario no encontrado"));
      errorList.getJSONObject(0).put("userTo", getJsonArray(to));
    }
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorList));
  }

  /**
   * Exceptions from the manager reach sendMessages, which records them as code 105.
   */
  private void sendMessage(UserContract userTo, String subject, String body) throws Exception {
    Message message = compoundMessage(userTo, subject, body);
    // Once sent, the message is kept in the sender's SENTBOX.
    MessagingManager.sendMessage(message, MessagingConnector.BoxType.SENTBOX);
  }

  /**
   * Prefers the service list and caches it in the database. If either the fetch or the insert
   * throws, the list is reloaded from the database, and only an exception from that read reaches
   * the caller.
   */
  private void downloadUsersList() throws Exception {
    DatabaseManager databaseManager = Global.getDatabaseManager();
    try {
      mUsersList = ServiceManager.getClientUsers();
      databaseManager.insertUsers(mUsersList);
    } catch (Exception e) {
      mUsersList = databaseManager.getUserList();
    }
  }

  /**
   * Case-insensitive linear search that skips the current user's login; returns the first match,
   * or null when the list is null, empty or has no match.
   */
  private UserContract getUser(String login) {
    if (mUsersList != null && mUsersList.size() > 0) {
      for (UserContract userContract : mUsersList) {
        if (userContract.getLogin().toLowerCase().equals(login.toLowerCase()) && !userContract.getLogin().toLowerCase().equals(mCurrentUser.getLogin().toLowerCase())) {
          return userContract;
        }
      }
    }
    return null;
  }

  /**
   * Builds a plain-text message from mCurrentUser to userTo, taking the client from the recipient.
   * The local id is the current time in milliseconds and msgId is fixed at 1.
   */
  private Message compoundMessage(UserContract userTo, String subject, String body) {
    Message message = new Message();
    message.setId(System.currentTimeMillis());
    message.setBody(body);
    message.setDestination(userTo.getCompoundUser());
    message.setMimeType("text/plain");
    message.setClient(userTo.getClient());
    message.setMsgId(1L);
    message.setSource(mCurrentUser.getCompoundUser());
    message.setSubject(subject);
    message.setType(Message.MessageType.Text);
    message.setTimestamp(DateTime.getAMPlusDateTime());
    return message;
  }

  /**
   * Counts INBOX messages in the local database that are not yet downloaded; no service call is
   * made.
   */
  private void getPendingMessagesCount(CallbackContext callbackContext) throws JSONException {
    Context context = getActivity().getApplicationContext();
    DatabaseManager databaseManager = Global.getDatabaseManager(context);
    int notDownloadedMessagesCount = databaseManager.getNotDownloadedMessagesCountByBoxType(MessagingConnector.BoxType.INBOX);
    callbackContext.success(getJsonObject(new PendingMessagesCountResponse(notDownloadedMessagesCount)));
  }

  /**
   * Same argument handling as sendMessage: args[0] holds the request JSON, and an empty array gets
   * the insufficient-params reply.
   */
  private void downloadMessages(final String action, final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          if (args.length() > 0) {
            DownloadMessagesRequest request = JsonHelper.fromJson(args.getString(0), DownloadMessagesRequest.class);
            downloadMessages(callbackContext, request);
          } else {
            sendInsuficientParams(callbackContext);
          }
        } catch (Exception ex) {
          error(callbackContext, action, ex);
        }
      }
    });
  }

  /**
   * Fetches a page of received messages when boxType is 0, and of sent messages for any other
   * code. Any messages returned are stored in the matching local table, and the reply is those
   * messages converted to MessageResponse.
   */
  private void downloadMessages(CallbackContext callbackContext, DownloadMessagesRequest request) throws SoapException, IOException, TokenException, JSONException {
    // An empty or null dateTime falls back to the epoch string, so the service is asked for
    // messages from the start; otherwise the value is converted by DateTime.getNETDateTime.
    String dateTime = TextUtils.isEmpty(request.getDateTime()) ? "1970-01-01T00:00:00" : DateTime.getNETDateTime(request.getDateTime());
    ArrayList<Message> messages;
    // Count and page pass through unchanged; an OUTBOX request (2) is fetched and stored as sent
    // mail but labelled OUTBOX in the reply.
    if (request.getBoxType() == INBOX) {
      messages = ServiceManager.getReceivedUserMessagesFromDate(dateTime, request.getCount(), request.getPage(), false);
    } else {
      messages = ServiceManager.getSentUserMessagesFromDate(dateTime, request.getCount(), request.getPage(), false);
    }
    if (messages != null && messages.size() > 0) {
      Context context = getActivity().getApplicationContext();
      DatabaseManager databaseManager = Global.getDatabaseManager(context);
      if (request.getBoxType() == INBOX) {
        databaseManager.insertInboxMessages(messages);
      } else {
        databaseManager.insertSentboxMessages(messages);
      }
    }
    callbackContext.success(getJsonArray(convertToMessageResponseList(messages,request.getBoxType())));
  }

  /**
   * Same argument handling as downloadMessages, with args[0] holding the message-id request.
   */
  private void downloadMessageBody(final String action, final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          if (args.length() > 0) {
            DownloadMessageRequest request = JsonHelper.fromJson(args.getString(0), DownloadMessageRequest.class);
            downloadMessageBody(callbackContext, request);
          } else {
            sendInsuficientParams(callbackContext);
          }
        } catch (Exception ex) {
          error(callbackContext, action, ex);
        }
      }
    });
  }

  /**
   * Downloads and stores the message first, so the select that follows reads the stored row. The
   * reply is the first matching row as a JSON object, or an empty success when no row matches.
   */
  private void downloadMessageBody(CallbackContext callbackContext, DownloadMessageRequest request) throws SoapException, IOException, TokenException, JSONException {
    MessagingManager.downloadAndInsertMessage(request.getMessageId());
    Context context = getActivity().getApplicationContext();
    DatabaseManager databaseManager = Global.getDatabaseManager(context);
    // Escape quotes so the id cannot break out of the SQL literal
    String escapedMessageId = request.getMessageId() == null ? null : request.getMessageId().replace("'", "''");
    HashMap<String, String>[] result = databaseManager.executeSelect("select * from _Messages where " +
            "ID_MESSAGE='" + escapedMessageId + "'");
    boolean hasSqlResults = (result != null) && (result.length > 0);
    if (hasSqlResults) {
      callbackContext.success(getJsonObject(result[0]));
    } else {
      callbackContext.success();
    }
  }

  /**
   * Runs on the pool; arguments are ignored.
   */
  private void dispatchPushCommands(final String action, final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          dispatchPushCommands(callbackContext);
        } catch (Exception ex) {
          error(callbackContext, action, ex);
        }
      }
    });
  }

  /**
   * Replays each command saved under pushCommands as a pushReceived document event in the web
   * view, then removes the preference and answers with no result.
   */
  private void dispatchPushCommands(CallbackContext callbackContext) {
    Set<String> commands = PreferencesManager.getStringSetPreference(getActivity(), "pushCommands", null);
    if (commands != null && commands.size() > 0) {
      for (String command : commands) {
        // quote turns the command into a JavaScript string literal and JSON.parse in the page
        // turns it back into a value, so each stored command must be valid JSON text.
        final String quotedCommand = JSONObject.quote(command);
        // loadUrl must run on the UI thread; the calls are only posted here, so the preference can
        // be removed before the page has received the events.
        getActivity().runOnUiThread(() -> webView.loadUrl("javascript:cordova.fireDocumentEvent('pushReceived', {command:JSON.parse(" + quotedCommand + ")});"));
      }
    }
    // Cleared even when no commands were stored.
    PreferencesManager.removePreference(getActivity(), "pushCommands");
    sendNoResult(callbackContext);
  }

  /**
   * Keeps the message order and gives every entry the same box label.
   */
  private ArrayList<MessageResponse> convertToMessageResponseList(ArrayList<Message> messages, int boxType) {
    ArrayList<MessageResponse> list = new ArrayList<>();
    for (Message message : messages) {
      list.add(convertToMessageResponse(message,boxType));
    }
    return list;
  }

  /**
   * Maps 1 to SENTBOX and 2 to OUTBOX; 0 and any other code give INBOX. Values are turned into
   * strings with String.valueOf, so a message id of 42 is sent as "42".
   */
  private MessageResponse convertToMessageResponse(Message message, int boxType) {
    String boxTypeStr = "INBOX";
    if (boxType == SENTBOX) {
      boxTypeStr = "SENTBOX";
    } else if (boxType == OUTBOX) {
      boxTypeStr = "OUTBOX";
    }
    return new MessageResponse(String.valueOf(message.getId()),
            String.valueOf(message.getMsgId()), String.valueOf(message.getClient()),
            message.getSubject(), message.getSource(), message.getDestination(), message.getTimestamp(),
            boxTypeStr, message.getMimeType(), String.valueOf(message.getDownloaded()),
            message.getBody(), String.valueOf(message.getCategory()));
  }

  /**
   * A null errorMessage removes the key with org.json, so a send failure whose exception has no
   * message yields only errorCode. A JSONException is ignored and the partial object is returned.
   */
  private JSONObject generateError(MessagingError error, String errorMessage) {
    JSONObject object = new JSONObject();
    try {
      object.put("errorCode", error.value);
      object.put("errorMessage", errorMessage);
    } catch (JSONException e) {
    }
    return object;
  }

  /**
   * Filled from args[0] by JsonHelper; any field may be null, and checkIfCorrectSendMessageParams
   * checks all three.
   */
  static class SendMessageParams {
    private String[] to;
    private String subject;
    private String body;

    public SendMessageParams(String[] to, String subject, String body) {
      this.to = to;
      this.subject = subject;
      this.body = body;
    }

    public String[] getTo() {
      return to;
    }

    public void setTo(String[] to) {
      this.to = to;
    }

    public String getSubject() {
      return subject;
    }

    public void setSubject(String subject) {
      this.subject = subject;
    }

    public String getBody() {
      return body;
    }

    public void setBody(String body) {
      this.body = body;
    }
  }

  /**
   * boxType uses the INBOX, SENTBOX and OUTBOX codes; count and page go to the service as given.
   */
  static class DownloadMessagesRequest {

    private int boxType;
    private int count;
    private String dateTime;
    private boolean isAsc;
    private int page;

    public int getBoxType() {
      return boxType;
    }

    public String getDateTime() {
      return dateTime;
    }

    public int getPage() {
      return page;
    }

    public int getCount() {
      return count;
    }

    public boolean isAsc() {
      return isAsc;
    }
  }

  /**
   * messageId is both passed to MessagingManager and matched against ID_MESSAGE in the local
   * table.
   */
  static class DownloadMessageRequest {

    private String messageId;

    public String getMessageId() {
      return messageId;
    }
  }

  /**
   * Carries the pending inbox count in its count field for the reply.
   */
  static class PendingMessagesCountResponse {
    int count;

    public PendingMessagesCountResponse(int count) {
      this.count = count;
    }

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }
  }

  /**
   * The SerializedName keys give the JSON names when the object is serialized with Gson;
   * ID_MESSAGE matches the column that downloadMessageBody queries.
   */
  static class MessageResponse {

    @SerializedName("ID_MESSAGE")
    String id;
    @SerializedName("REF_MSGID")
    String refMsgId;
    @SerializedName("REF_CLIENT")
    String client;
    @SerializedName("SUBJECT")
    String subject;
    @SerializedName("SOURCE")
    String source;
    @SerializedName("DESTINY")
    String destination;
    @SerializedName("TIMESTAMP")
    String timestamp;
    /**
     * Holds the box label from convertToMessageResponse, not the numeric code.
     */
    @SerializedName("BOX_TYPE")
    String type;
    @SerializedName("MIME_TYPE")
    String mimeType;
    @SerializedName("DOWNLOADED")
    String downloaded;
    @SerializedName("BODY")
    String body;
    @SerializedName("REF_CATEGORY")
    String category;

    public MessageResponse(String id, String refMsgId, String client, String subject, String source,
                           String destination, String timestamp, String type, String mimeType,
                           String downloaded, String body, String category) {
      this.id = id;
      this.refMsgId = refMsgId;
      this.client = client;
      this.subject = subject;
      this.source = source;
      this.destination = destination;
      this.timestamp = timestamp;
      this.type = type;
      this.mimeType = mimeType;
      this.downloaded = downloaded;
      this.body = body;
      this.category = category;
    }
  }

  /**
   * Codes sent as errorCode in error entries: 100 to 102 from validation, 103 and 105 from
   * sending, and 106 when no user list could be loaded.
   */
  enum MessagingError {
    MissingUser(100),
    MissingSubject(101),
    MissingBody(102),
    UserNotFound(103),
    UnableToSend(104),
    SentBoxStored(105),
    UsersNotAvailable(106);

    private int value;

    MessagingError(int value) {
      this.value = value;
    }
  }

}
