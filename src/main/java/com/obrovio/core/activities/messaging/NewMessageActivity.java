package com.obrovio.core.activities.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.DateTime;

/**
 * Writes a text message to one user (login) of the client and sends it; MessagingActivity is then
 * told (ACTION_NEW_MESSAGE) to reload its sent/outbox lists.
 */
public class NewMessageActivity extends AppCompatActivity {

    private EditText mTo, mSubject, mBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);
        setTitle(R.string.new_message);
        mTo = findViewById(R.id.edit_to);
        mSubject = findViewById(R.id.edit_subject);
        mBody = findViewById(R.id.edit_body);
        findViewById(R.id.button_send).setOnClickListener(v -> send());
    }

    private void send() {
        // Only the login is trimmed. Subject and body are sent exactly as typed, so a subject of
        // spaces alone passes the check.
        String login = mTo.getText().toString().trim();
        String subject = mSubject.getText().toString();
        String body = mBody.getText().toString();
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(subject) || TextUtils.isEmpty(body)) {
            Toast.makeText(this, R.string.message_fields_required, Toast.LENGTH_SHORT).show();
            return;
        }
        UIHelper.showProgressDialog(this, LanguageManager.getText("SendingMessage"), "");
        // The user lookup and the send run off the main thread, so every UI call below goes
        // through runOnUiThread.
        new Thread(() -> {
            UserContract userTo = Global.getDatabaseManager(getApplicationContext()).getUser(login);
            if (userTo == null) {
                runOnUiThread(() -> {
                    UIHelper.dismissProgressDialog();
                    Toast.makeText(getApplicationContext(), getString(R.string.message_user_not_found, login), Toast.LENGTH_SHORT).show();
                });
                // An unknown login returns before the broadcast, and the screen stays open for a
                // correction.
                return;
            }
            String error = null;
            try {
                MessagingManager.sendMessage(compoundMessage(Global.getCurrentUser(), userTo, subject, body), MessagingConnector.BoxType.SENTBOX);
            } catch (Exception e) {
                AMPLogManager.error(Global.getStackTraceLog("NewMessage", e));
                // Some exceptions carry a null message, so the class name is shown instead.
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            }
            // This is sent after a failed send too, so MessagingActivity reloads its lists either
            // way.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MessagingActivity.ACTION_NEW_MESSAGE));
            String finalError = error;
            runOnUiThread(() -> {
                UIHelper.dismissProgressDialog();
                if (finalError != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.message_send_error, finalError), Toast.LENGTH_LONG).show();
                }
                // The screen closes after a failure as well, once the error toast has been shown.
                finish();
            });
        }).start();
    }

    private Message compoundMessage(UserContract userFrom, UserContract userTo, String subject, String body) {
        Message message = new Message();
        // The current time in milliseconds serves as the local id.
        message.setId(System.currentTimeMillis());
        message.setBody(body);
        message.setDestination(userTo.getCompoundUser());
        message.setMimeType("text/plain");
        // The client is taken from the recipient, not from the sender.
        message.setClient(userTo.getClient());
        message.setMsgId(1L);
        message.setSource(userFrom.getCompoundUser());
        message.setSubject(subject);
        message.setType(Message.MessageType.Text);
        message.setTimestamp(DateTime.getAMPlusDateTime());
        return message;
    }
}
