/*
 * Posts status bar notifications: notices and new-message alerts with sound, vibration, light and
 * big text that open an app activity, plus a progress bar while data is being sent. Notices take a
 * free id from getNoticeNotificationId unless the caller supplies one, and the progress
 * notification always uses the fixed id 102. The progress bar is driven by one static listener
 * that setup registers with SynchroManager and remove unregisters; onStartSend creates the
 * notification and records the pending total, progress callbacks redraw it, and onStopSend cancels
 * it.
 */
package com.obrovio.core.managers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.messaging.MessagingActivity;
import com.obrovio.core.threads.SynchroThread;

import java.util.Arrays;
import java.util.Comparator;

public class StatusBarNotificationManager {

    /*----------------------------------------------------*/
    /* DECLARATIONS AND INSTANTIACION OF COMPONENTS
    /*----------------------------------------------------*/
    public final static int NOTICE_NOTIFICATION_ID = 1;
    /**
     * Fixed so that every progress update replaces, and the cancel removes, the same notification.
     */
    public final static int SEND_DATA_NOTIFICATION_ID = 102;
    /**
     * Null when no listener is registered; setup registers only while it is null, so repeated
     * setup calls add a single listener.
     */
    private static OnSendDataListenerImpl mOnSendDataListener;
    private static int mNextNotificationId = 1000;

    /*----------------------------------------------------*/
    /* PUBLIC STATIC
    /*----------------------------------------------------*/
    public static void showNoticeNotification(Context context, String title, String text) {
        // An id of 0 asks the overload to pick a free id.
        showNoticeNotification(context, title, text, 0);
    }

    public static void showNoticeNotification(Context context, String title, String text, int notificationId) {
        // Null or empty text posts nothing and only logs a warning.
        if (text != null && !text.isEmpty()) {
            // Get a PendingIntent for starting the AMP+ activity
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    0,
                    new Intent(context, AmplusActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The device's default notification sound, also used by the other two builders.
            Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Build the notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Messaging_")
                    .setSmallIcon(R.drawable.ic_stat_notify_new_message)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(text)
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{0, 500})
                    .setAutoCancel(true)
                    .setSound(alertSound)
                    .setLights(Color.argb(1, 0, 0, 255), 500, 500)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setColor(context.getResources().getColor(R.color.notification_new_message));

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // An id of 0 means a new free id is used
            notificationManager.notify(notificationId == 0 ? getNoticeNotificationId(context) : notificationId, mBuilder.build());
        } else {
            AMPLogManager.warn("[Notificaciones] El mensaje de la notificación está vacío.");
        }
    }

    /**
     * Opens MessagingActivity with extra "synchro" set to true; FLAG_CANCEL_CURRENT cancels any
     * earlier pending intent with the same request code and intent before making a new one.
     */
    public static void showNotificationOpenMessaging(Context context, String text) {
        if (text != null && text.length() > 0) {
            Intent messageTargetIntent = new Intent(context, MessagingActivity.class);
            messageTargetIntent.putExtra("synchro", true);
            messageTargetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent messageTargetPendingIntent = PendingIntent.getActivity(context,
                    0,
                    messageTargetIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Build the notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Messaging_")
                    .setSmallIcon(R.drawable.ic_stat_notify_new_message)
                    .setContentTitle(LanguageManager.getText("NewMessagesTitle"))
                    .setContentText(text)
                    .setTicker(text)
                    .setContentIntent(messageTargetPendingIntent)
                    .setVibrate(new long[]{0, 500})
                    .setAutoCancel(true)
                    .setSound(alertSound)
                    .setLights(Color.argb(1, 0, 0, 255), 500, 2000)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setColor(context.getResources().getColor(R.color.notification_new_message));

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // Notifications using a Builder object now can be posted.
            notificationManager.notify(getNoticeNotificationId(context), mBuilder.build());
        } else {
            AMPLogManager.warn("[Notificaciones] El mensaje de la notificación está vacío.");
        }
    }

    /**
     * Opens the app's launch activity; CLEAR_TOP with SINGLE_TOP reuses an existing instance
     * instead of stacking a new one.
     */
    public static void showNotificationOpenMain(Context context, String text) {
        if (text != null && text.length() > 0) {
            Intent messageTargetIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            messageTargetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent messageTargetPendingIntent = PendingIntent.getActivity(context,
                    0,
                    messageTargetIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Build the notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Messaging_")
                    .setSmallIcon(R.drawable.ic_stat_notify_new_message)
                    .setContentTitle(LanguageManager.getText("NewMessagesTitle"))
                    .setContentText(text)
                    .setTicker(text)
                    .setContentIntent(messageTargetPendingIntent)
                    .setVibrate(new long[]{0, 500})
                    .setAutoCancel(true)
                    .setSound(alertSound)
                    .setLights(Color.argb(1, 0, 0, 255), 500, 500)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setColor(context.getResources().getColor(R.color.notification_new_message));

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // Notifications using a Builder object now can be posted.
            notificationManager.notify(getNoticeNotificationId(context), mBuilder.build());
        } else {
            AMPLogManager.warn("[Notificaciones] El mensaje de la notificación está vacío.");
        }
    }

    /**
     * Calls after the first do nothing until removeSynchroThreadProgressNotification clears the
     * listener.
     */
    public static void setupSynchroThreadProgressNotification(Context context) {
        if (mOnSendDataListener == null) {
            mOnSendDataListener = new OnSendDataListenerImpl(context);
            SynchroManager.addOnSendDataListener(mOnSendDataListener);
        }
    }

    /**
     * Unregisters, cancels notification 102 and clears the field so a later setup can register
     * again.
     */
    public static void removeSynchroThreadProgressNotification(Context context) {
        SynchroManager.removeOnSendDataListener(mOnSendDataListener);
        cancelSynchroThreadNotification(context);
        mOnSendDataListener = null;
    }

    private static void cancelSynchroThreadNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(SEND_DATA_NOTIFICATION_ID);
    }

    /*----------------------------------------------------*/
    /* PRIVATE STATIC
    /*----------------------------------------------------*/
    private static int getNoticeNotificationId(Context context) {
        // Picks the id after the highest active one; with none active it starts at 1000, clear of
        // the fixed ids 1 and 102.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only notifications posted by this app are returned, so other apps' ids never affect the
        // choice.
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        // Sorted highest first so index 0 holds the largest id; e.g. with only the progress
        // notification 102 active, the next notice gets 103.
        if (activeNotifications.length > 0) {
            /* Se ordena las notificaciones de mayor a menor */
            Arrays.sort(activeNotifications, new Comparator<StatusBarNotification>() {
                @Override
                public int compare(StatusBarNotification o1, StatusBarNotification o2) {
                    return Integer.compare(o2.getId(), o1.getId());
                }
            });

            return activeNotifications[0].getId() + 1;
        }
        return 1000;
    }

    /**
     * Keeps the builder and manager between callbacks so progress updates repost the same
     * notification.
     */
    private static class OnSendDataListenerImpl implements SynchroThread.OnSendDataListener {
        private Context context;
        private NotificationCompat.Builder builder;
        private NotificationManagerCompat notificationManager;
        /**
         * Stays -1 until onStartSend records the pending total.
         */
        private int totalPendingCount = -1;

        public OnSendDataListenerImpl(Context context) {
            this.context = context;
        }


        @Override
        public void onSendData() {
            // Redraws using the current pending count.
            updateDataPendingProgress(EntityManager.getDataPendingCount());
        }

        @Override
        public void onDataProgress(int numDatasSend, int dataPendingCount) {
            // Passes the current pending count minus numDatasSend to the progress calculation.
            updateDataPendingProgress(EntityManager.getDataPendingCount() - numDatasSend);
        }

        @Override
        public void onStartSend() {
            // The builder exists once this returns, so later updates take effect; the total is
            // read right after.
            createNotification(context);
            totalPendingCount = EntityManager.getDataPendingCount();
        }

        @Override
        public void onStopSend() {
            releaseNotification();
        }

        private void createNotification(Context context) {
            // The Intent to launch when the user clicks the expanded notification
            Intent intent = new Intent(context, AmplusActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Posted on the "Sync" channel with the bar at 0 of 100.
            builder = new NotificationCompat.Builder(context, "Sync");
            builder.setSmallIcon(R.drawable.ic_stat_notify_sync)
                    .setContentTitle(LanguageManager.getText("PendingDataSendTilte"))
                    .setContentText(LanguageManager.getText("PendingDataProgress"))
                    .setProgress(100, 0, false)
                    .setContentIntent(contentIntent)
                    .setColor(context.getResources().getColor(R.color.notification_sync));

            // Get the notification manager:
            notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(SEND_DATA_NOTIFICATION_ID, builder.build());
        }

        /**
         * Safe before any start, since the cancel runs only when a manager exists; clearing the
         * builder makes later updates no-ops.
         */
        private void releaseNotification() {
            if (notificationManager != null) {
                notificationManager.cancel(SEND_DATA_NOTIFICATION_ID);
            }

            builder = null;
            notificationManager = null;
        }

        private void updateDataPendingProgress(int dataPendingCount) {
            // Updates arriving before onStartSend or after onStopSend are ignored.
            if (builder != null) {
                int total = totalPendingCount;
                // Percentage sent from the recorded total; e.g. total 40 with 10 pending gives 30
                // * 100 / 40 = 75, and a total of 0 or less shows 100.
                int progress = total > 0 ? (total - dataPendingCount) * 100 / total : 100;
                builder.setProgress(100, progress, false);

                // Post the notification again with the same ID:
                notificationManager.notify(SEND_DATA_NOTIFICATION_ID, builder.build());
            }
        }
    }
}
