package com.obrovio.core.activities.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.plugins.PluginHost;
import com.obrovio.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The messaging screens as OpenMessaging opens them, with the server stand-in's messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagingScreensTest {

    @Before
    public void noMessagesOnTheDevice() {
        Global.getDatabaseManager().deleteMessages();
    }

    @After
    public void stopServer() {
        PluginHost.logout();
        StandInServer.stop();
    }

    @Test
    public void inboxByCategoryDetailAndSentbox() throws Exception {
        PluginHost.login("ana", "ana-2024");
        MessagingActivity messaging = Robolectric.buildActivity(MessagingActivity.class,
                new Intent(Global._Context, MessagingActivity.class)).setup().get();
        RecyclerView list = messaging.findViewById(R.id.list_messages);
        NavigationView nav = messaging.findViewById(R.id.nav_view);
        PluginHost.waitFor(() -> subjects(list).equals("Reunión|Revisión pendiente")
                && nav.getMenu().findItem(R.id.nav_categories).getSubMenu().size() == 2);
        assertTrue(String.valueOf(nav.getMenu().findItem(R.id.nav_inbox).getTitle()).endsWith(" (2)")); // not downloaded
        settle(); // the screen's own sync reloads the list once more: a category chosen meanwhile would race it

        messaging.onNavigationItemSelected(nav.getMenu().findItem(2)); // category "Incidencias"
        PluginHost.waitFor(() -> subjects(list).equals("Revisión pendiente"));

        list.getChildAt(0).performClick();
        Intent detailIntent = shadowOf(messaging).getNextStartedActivity();
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, detailIntent).setup().get();
        TextView body = detail.findViewById(R.id.text_body);
        PluginHost.waitFor(() -> body.getText().toString().equals("La inspección de la calle Mayor queda pendiente."));
        assertEquals("Incidencias", ((TextView) detail.findViewById(R.id.text_category)).getText().toString());

        messaging.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_sentbox));
        PluginHost.waitFor(() -> subjects(list).equals("Informe enviado"));

        // the outbox chosen after a category lists the outbox (empty here), not the category's messages
        messaging.onNavigationItemSelected(nav.getMenu().findItem(2));
        PluginHost.waitFor(() -> subjects(list).equals("Revisión pendiente"));
        messaging.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_outbox));
        settle();
        assertEquals("", subjects(list));
    }

    @Test
    public void newMessageReachesTheServer() throws Exception {
        PluginHost.login("ana", "ana-2024");
        NewMessageActivity screen = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edit_to)).setText("luis");
        ((EditText) screen.findViewById(R.id.edit_subject)).setText("Material");
        ((EditText) screen.findViewById(R.id.edit_body)).setText("Faltan guantes");
        screen.findViewById(R.id.button_send).performClick();
        PluginHost.waitFor(screen::isFinishing);

        PluginHost.login("luis", "luis-2024");
        MessagingActivity messaging = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        RecyclerView list = messaging.findViewById(R.id.list_messages);
        PluginHost.waitFor(() -> subjects(list).startsWith("Material|"));
    }

    /** The subjects of the rows shown, top to bottom. */
    static String subjects(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = list.getChildAt(i).findViewById(R.id.text_subject);
            if (subject != null) out.append(out.length() > 0 ? "|" : "").append(subject.getText());
        }
        return out.toString();
    }

    /** Waits until no thread runs the screen's code (its syncs and list loads) and the main thread has nothing left to do. */
    static void settle() throws InterruptedException {
        int[] quiet = {0};
        PluginHost.waitFor(() -> {
            boolean busy = Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                    && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(MessagingActivity.class.getName())));
            quiet[0] = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet[0] + 1;
            return quiet[0] >= 3;
        });
    }
}
