/*
 * Receives Firebase Cloud Messaging callbacks. An incoming message goes to the worker class chosen
 * by PushManager, or to PushNotificationWorker when there is none. A refreshed token is queued for
 * server registration through FcmRegistrationIntentService.
 */
package com.obrovio.core.fcm;

import android.content.Context;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.push.PushNotificationWorker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context context = getApplicationContext();
        Class topClass = PushManager.getPushNotificationWorker(context);
        if (topClass != null) {
            try {
                // Expects a public static Companion field whose object is handed run(Context,
                // RemoteMessage, Class). A missing member, or a failure inside run, is logged, and
                // the message then goes to the default worker instead.
                Field field = topClass.getField("Companion");
                Object object = field.get(null);

                Method method = topClass.getMethod("run", Context.class, RemoteMessage.class, Class.class);
                method.invoke(object, context, message, topClass);
            } catch (Exception ex) {
                AMPLogManager.error(Global.getStackTraceLog("onMessageReceived", ex));
                PushNotificationWorker.run(context, message);
            }
        } else {
            PushNotificationWorker.run(context, message);
        }
    }

    @Override
    public void onNewToken(String token) {
        AMPLogManager.info("onNewToken");
        FcmRegistrationIntentService.register(this, token);
    }
}
