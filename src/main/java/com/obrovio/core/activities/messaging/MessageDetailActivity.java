package com.obrovio.core.activities.messaging;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

/**
 * Shows one message of the lists. An inbox message whose body is not downloaded yet is downloaded
 * first; MessagingActivity is then told (ACTION_UPDATE_MESSAGE) to refresh its row.
 */
public class MessageDetailActivity extends AppCompatActivity {

    public static String EXTRA_MESSAGE_WITH_CATEGORY = "com.obrovio.extra.message_with_category";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        MessageWithCategoryItem item = getIntent().getParcelableExtra(EXTRA_MESSAGE_WITH_CATEGORY);
        TextView category = findViewById(R.id.text_category);
        category.setText(item.getCategoryName());
        category.setBackgroundColor(Color.parseColor("#" + item.getColorHex()));
        ((TextView) findViewById(R.id.text_subject)).setText(item.getSubject());
        ((TextView) findViewById(R.id.text_user)).setText(item.getUserFullName());
        ((TextView) findViewById(R.id.text_date)).setText(item.getTimestamp());
        setTitle(item.getSubject());

        // Loading uses the network and the database, so it runs off the UI thread. Results come
        // back through runOnUiThread.
        new Thread(() -> loadBody(item)).start();
    }

    private void loadBody(MessageWithCategoryItem item) {
        String messageId = String.valueOf(item.getId());
        DatabaseManager databaseManager = Global.getDatabaseManager(getApplicationContext());
        try {
            // Only an undownloaded inbox message is fetched, and only with a network. Otherwise
            // the body comes from the database as it is.
            if (item.getBoxType() == MessagingConnector.BoxType.INBOX && !item.isDownloaded()
                    && NetworkManager.isNetworkAvailable(getApplicationContext())) {
                MessagingManager.downloadAndInsertMessage(messageId);
                // Sent after the download so MessagingActivity can refresh that row, e.g. drop its
                // bold style.
                Intent intent = new Intent(MessagingActivity.ACTION_UPDATE_MESSAGE);
                intent.putExtra(MessagingActivity.EXTRA_MESSAGE_ID, item.getId());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            // Read from the database in every case, so a body that was just downloaded is shown
            // too.
            Message message = databaseManager.getMessageById(messageId);
            runOnUiThread(() -> showBody(message));
        } catch (Exception e) {
            // Any failure, in the download or the read, is logged and shown as a short toast, and
            // no body is shown.
            AMPLogManager.error(Global.getStackTraceLog("MessageDetail", e));
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.message_body_error, Toast.LENGTH_SHORT).show());
        }
    }

    private void showBody(Message message) {
        // A missing message or body leaves the body view as it is.
        if (message == null || message.getBody() == null) {
            return;
        }
        TextView body = findViewById(R.id.text_body);
        // Any MIME type containing "html", e.g. text/html, is rendered as HTML. Everything else is
        // shown as plain text.
        if (message.getMimeType() != null && message.getMimeType().contains("html")) {
            body.setText(Html.fromHtml(message.getBody(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            body.setText(message.getBody());
        }
    }
}
