package com.obrovio.core.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Creates the notification channels the app posts to: "Messaging_" (notices and messages), "Sync"
 * (pending data progress), "Tracking" (tracking service) and "Recording" (audio recording).
 */
public class NotificationHelper {
    /**
     * The app cannot change the importance of an existing channel. A channel under a new id takes
     * the settings given below.
     */
    static final String MESSAGING_CHANNEL_ID = "Messaging_";
    static final String OLD_MESSAGING_CHANNEL_ID = "Messaging";
    static final String SYNC_CHANNEL_ID = "Sync";
    /**
     * Must match the channel id TrackingService builds its notification with.
     */
    static final String TRACKING_CHANNEL_ID = "Tracking";
    static final String RECORDING_CHANNEL_ID = "Recording";

    public static void createMessagingNotificationChannel(Context context) {
        // High importance lets notices make sound and appear as heads-up. The other channels are
        // low: shown without sound.
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_HIGH,
                "Mensajería", "Avisos y mensajes recibidos", MESSAGING_CHANNEL_ID);
    }

    public static void createSyncNotificationChannel(Context context) {
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW,
                "Sincronización", "Progreso del envío de datos pendientes", SYNC_CHANNEL_ID);
    }

    public static void createTrackingNotificationChannel(Context context) {
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW,
                "Seguimiento", "Servicio de localización en segundo plano", TRACKING_CHANNEL_ID);
    }

    public static void createRecordingNotificationChannel(Context context) {
        NotificationUtil.createNotificationChannel(context, NotificationManager.IMPORTANCE_LOW,
                "Grabación", "Grabación de audio en curso", RECORDING_CHANNEL_ID);
    }

    /**
     * The messaging channel was renamed to "Messaging_"; the channel under the old id is removed.
     */
    public static void deleteOldMessagingNotificationChannel(Context context) {
        // Deleting a channel also removes its posted notifications, along with the user's settings
        // for it.
        NotificationUtil.deleteNotificationChannel(context, OLD_MESSAGING_CHANNEL_ID);
    }
}
