/*
 * Registers this device's push token with the server as background work. Callers queue the work
 * through register, with or without a token. onHandleWork uses the given token, or fetches one
 * from Firebase when it is empty. registerPushDevice sends the token only when it differs from the
 * stored one, and saves it once the server accepts it.
 */
package com.obrovio.core.fcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.push.PushManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmRegistrationIntentService extends JobIntentService {

    private static final String TAG = "FcmRegIntentService";

    private static final String EXTRA_NEW_TOKEN = "token";
    /**
     * Both register overloads enqueue under this one id, as JobIntentService expects a fixed job
     * id for each service class.
     */
    static final int JOB_ID = 1001;

    /**
     * Queues an empty token, which makes onHandleWork ask Firebase for the current one.
     */
    public static void register(Context context) {
        enqueueWork(context, FcmRegistrationIntentService.class, JOB_ID, getIntent(""));
    }

    public static void register(Context context, String newToken) {
        enqueueWork(context, FcmRegistrationIntentService.class, JOB_ID, getIntent(newToken));
    }

    private static Intent getIntent(String newToken) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_NEW_TOKEN, newToken);
        return intent;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String newToken = intent.getStringExtra(EXTRA_NEW_TOKEN);
        if (TextUtils.isEmpty(newToken)) {
            // The token is fetched only when the backoffice version is at least the one named
            // here. Older versions get a warning and no registration.
            if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.4")) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            String message = ServiceManager.checkException(task.getException());
                            Log.e(TAG, "Registro del dispositivo en la plataforma FIREBASE:" + message);
                            AMPLogManager.warn("Registro del dispositivo en la plataforma FIREBASE:" + message);
                            return;
                        }

                        // Get new FCM registration token
                        final String token = task.getResult();

                        // Task listeners added without an executor run on the main thread, so the
                        // server call is moved onto a thread of its own.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                registerPushDevice(token);
                            }
                        }).start();
                    }
                });
            } else {
                AMPLogManager.warn("Push - Versión de backoffice no compatible: " + Global.BACKOFFICE_VERSION);
            }
        } else {
            registerPushDevice(newToken);
        }
    }

    /**
     * Does nothing when the token equals the one PushManager already stores, and needs
     * Global._Credentials to be set. The token is saved only when registerPushDeviceEx returns
     * true, so a refused or failed call leaves the old value and a later run tries again.
     * Exceptions are logged, not rethrown.
     */
    private void registerPushDevice(String token) {
        try {
            String pushToken = PushManager.getToken(getApplicationContext());
            if (!token.equals(pushToken)) {
                Log.v(TAG, token);
                if (Global._Credentials != null) {
                    if (ServiceManager.registerPushDeviceEx(Global.APP_CODE, token, 2, 2)) {
                        PushManager.setToken(getApplicationContext(), token);
                    }
                }
            }
        } catch (Exception ex) {
            String message = ServiceManager.checkException(ex);
            Log.e(TAG, "Registro del dispositivo en la plataforma FIREBASE:" + message);
            AMPLogManager.warn("Registro del dispositivo en la plataforma FIREBASE:" + message);
        }
    }

}
