package com.obrovio.core.push;

import android.content.Context;

import com.obrovio.core.managers.PreferencesManager;

public class PushManager
{
    private static final String KEY_TOKEN = "push_token";
    public static String SENDER_ID = "";

    /**
     * Obtiene el token almacenado de push notification
     * @param context Contexto desde el cual se ejecuta
     * @return Una cadena con el token de push notification o una cadena vacía si no contiene token todavía
     */
    public static String getToken(Context context)
    {
        // An empty string, not null, means no token has been stored yet.
        return PreferencesManager.getStringPreference(context, KEY_TOKEN, "");
    }

    /**
     * Establece el token a utilizar para recibir notificaciones push
     * @param context Contexto desde el cual se ejecuta
     * @param token Token a establecer
     */
    public static void setToken(Context context, String token)
    {
        PreferencesManager.putStringPreference(context, KEY_TOKEN, token);
    }

    /**
     * Remueve el token de la información guardada para push notifications
     * @param context Contexto desde el cual se ejecuta
     */
    public static void removeToken(Context context)
    {
        PreferencesManager.removePreference(context, KEY_TOKEN);
    }

    /**
     * Obtiene la clase con el receptor de push notifications
     * @return La clase del receptor o null si no existe
     */
    public static Class getPushNotificationWorker(Context context)
    {
        try {
            // The worker class is looked up by name in the app's own package, so the host app must
            // declare a class named PushNotificationWorker at its package root.
            String pushNotificationWorkerClass = context.getPackageName() + ".PushNotificationWorker";
            return Class.forName(pushNotificationWorkerClass);
        } catch (ClassNotFoundException e) {
            // A missing class is not treated as an error here. Null tells callers that the app
            // defines no worker.
            return null;
        }
    }
}
