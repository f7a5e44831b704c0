/*
 * Creates and deletes Android notification channels through the system NotificationManager.
 * Channels exist only from Android 8.0 (API 26, O), so on older versions both methods return
 * without doing anything.
 */
package com.obrovio.core.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {
    public static void createNotificationChannel(Context context, int importance, String name, String description,
                                                 String CHANNEL_ID) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
        // The channel is built with the caller's importance and registered under CHANNEL_ID, and a
        // later delete must pass the same ID.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        mNotificationManager.createNotificationChannel(channel);
    }

    public static void deleteNotificationChannel(Context context, String CHANNEL_ID) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
        mNotificationManager.deleteNotificationChannel(CHANNEL_ID);
    }

}
