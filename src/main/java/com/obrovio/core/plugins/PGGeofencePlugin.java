/*
 * Connects the JavaScript actions AddGeofences, RemoveGeofences and RemoveAllGeofences to Google
 * Play services geofencing, running each handler on a worker thread. Adding needs fine location
 * and, on Android Q and later, background location. When one is missing, the parsed request is
 * parked in mAddGeofencesRequest and requestType, and the permission result or the disclosure
 * activity's result resumes it through dispatchRequest. After a successful add, the geofences are
 * stored in GeofenceManager and a local broadcast receiver is registered, which turns transition
 * broadcasts into JS document events and notifications. Removals call Play services only when both
 * permissions are held; otherwise only the GeofenceManager copy is cleared.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.LocationDisclosureActivity;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.geofence.GeofenceBroadcastReceiver;
import com.obrovio.core.plugins.geofence.GeofenceData;
import com.obrovio.core.plugins.geofence.GeofenceManager;
import com.obrovio.core.plugins.geofence.GeofenceNotification;
import com.obrovio.utils.serializer.JsonHelper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class PGGeofencePlugin extends BasePlugin {

    /**
     * The only request type; dispatchRequest acts only on this value.
     */
    private static final int TYPE_ADD_GEOFENCES = 0;
    /**
     * The two request codes tell the disclosure activity's result apart from the runtime
     * permission result.
     */
    private static final int CODE_LOCATION_DISCLOSURE = 100;
    private static final int CODE_PERMISSION_LOCATION = 1000;

    /**
     * Created lazily by getGeofencingClient and reused for every later call.
     */
    private GeofencingClient mGeofencingClient;
    /**
     * Holds the parsed geofences while a permission prompt or the disclosure is pending; each
     * AddGeofences call that needs a prompt overwrites it.
     */
    private GeofenceRequest[] mAddGeofencesRequest;
    /**
     * Cached so that adding and remove-all use the same PendingIntent; remove-all relies on this
     * to match the registered geofences.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Non-null only while registered with LocalBroadcastManager.
     */
    private BroadcastReceiver mReceiver;
    private int requestType = TYPE_ADD_GEOFENCES;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Only AddGeofences may ask for location permission, whose result answers this call.
        if (action.equals("AddGeofences")) {
            this.callbackContext = callbackContext;
        }
        Log.d("Plugin", action);

        try {

            if (action.equals("AddGeofences")) {
                addGeofences(action, args, callbackContext);
                return true;
            }

            if (action.equals("RemoveGeofences")) {
                removeGeofences(action, args, callbackContext);
                return true;
            }

            if (action.equals("RemoveAllGeofences")) {
                removeAllGeofences(action, args, callbackContext);
                return true;
            }

        } catch (Exception ex) {
            // Only exceptions thrown synchronously land here; the worker-thread handlers catch
            // their own.
            error(callbackContext, action, ex);
        }

        // Returning false tells Cordova the action is not handled.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The disclosure screen is opened only when background location is missing; RESULT_OK
        // resumes the parked request, and anything else answers the stored callback with error
        // 101.
        if (requestCode == CODE_LOCATION_DISCLOSURE) {
            if (resultCode == Activity.RESULT_OK) {
                dispatchRequest(requestType);
            } else {
                sendErrorResponse(callbackContext, GeofenceError.BackgroundLocationPermissionDenied.value, LanguageManager.getText("BackgroundLocationPermissionDenied"));
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CODE_PERMISSION_LOCATION:
                // Only one permission is requested under this code, so checking the first result
                // is enough; an empty array, as when the prompt is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // On Android Q and later, granting fine location does not grant background
                    // location, so the disclosure flow may still be needed.
                    if (hasBackgroundLocationPermission()) {
                        dispatchRequest(requestType);
                    } else {
                        openLocationDisclosure();
                    }

                } else {
                    sendErrorResponse(callbackContext, GeofenceError.LocationPermissionDenied.value, LanguageManager.getText("LocationPermissionDenied"));
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering keeps the local receiver from outliving the plugin.
        unregisterReceiver();
    }

    private void addGeofences(String action, JSONArray args, CallbackContext callbackContext) {
        // The handler returns at once and the result reaches JS later through callbackContext.
        inThreadPool(() -> {
            try {
                if (args.length() > 0) {

                    // The first argument is a JSON string holding an array of geofence objects.
                    GeofenceRequest[] geofences = JsonHelper.fromJson(args.getString(0), GeofenceRequest[].class);

                    if (hasLocationPermission()) {

                        if (hasBackgroundLocationPermission()) {
                            addGeofences(callbackContext, geofences);
                        } else {
                            // Both permission branches park the same state, because
                            // dispatchRequest later reads it instead of the arguments.
                            requestType = TYPE_ADD_GEOFENCES;
                            mAddGeofencesRequest = geofences;
                            openLocationDisclosure();
                        }

                    } else {
                        requestType = TYPE_ADD_GEOFENCES;
                        mAddGeofencesRequest = geofences;
                        requestLocationPermission();
                    }

                } else {
                    sendInsuficientParams(callbackContext);
                }
            } catch (Exception ex) {
                error(callbackContext, action, ex);
            }
        });
    }

    /**
     * Converts the requests, registers them with Play services and, on success, saves them
     * locally, starts the transition receiver, shows a toast and reports success. A null or empty
     * list succeeds without calling the client.
     */
    private void addGeofences(CallbackContext callbackContext, GeofenceRequest[] geofenceRequests) {
        GeofencingClient geofencingClient = getGeofencingClient(getActivity());

        List<Geofence> geofences = convertToGeofenceList(geofenceRequests);
        if (geofences != null && !geofences.isEmpty()) {

            GeofencingRequest geofenceRequest = getGeofencingRequest(geofences);

            geofencingClient.addGeofences(geofenceRequest, getGeofencePendingIntent())
                    .addOnSuccessListener((v) -> {
                        GeofenceManager.getInstance(getActivity()).addGeofences(geofenceRequests);
                        registerReceiver();
                        // runOnUiThread makes sure the toast is created on the UI thread.
                        getActivity().runOnUiThread(()->Toast.makeText(getActivity(), LanguageManager.getText("GeofenceStartMessage"), Toast.LENGTH_LONG).show());
                        callbackContext.success();
                    })
                    .addOnFailureListener((e) -> {
                        String errorMessage = e.getMessage();

                        // ApiException carries a geofencing status code, which is turned into its
                        // readable name instead of the raw message.
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            errorMessage = GeofenceStatusCodes.getStatusCodeString(apiException.getStatusCode());
                        }

                        // The JS side receives the ordinal of GenericError as the error code.
                        sendErrorResponse(callbackContext, CommonError.GenericError.ordinal(), errorMessage);
                    });
        } else {
            callbackContext.success();
        }
    }

    private void removeGeofences(String action, JSONArray args, CallbackContext callbackContext) {
        inThreadPool(() -> {
            try {
                if (args.length() > 0) {

                    String[] ids = JsonHelper.fromJson(args.getString(0), String[].class);

                    // Without both permissions, nothing is sent to Play services; the local store
                    // is still cleared and success reported.
                    if (hasLocationPermission()) {
                        if (hasBackgroundLocationPermission()) {
                            removeGeofences(callbackContext, ids);
                        } else {
                            GeofenceManager.getInstance(getActivity()).removeGeofences(ids);
                            callbackContext.success();
                        }
                    } else {
                        GeofenceManager.getInstance(getActivity()).removeGeofences(ids);
                        callbackContext.success();
                    }

                } else {
                    sendInsuficientParams(callbackContext);
                }
            } catch (Exception ex) {
                error(callbackContext, action, ex);
            }
        });
    }

    /**
     * Local records are removed only after Play services confirms; a null or empty id array
     * succeeds without any call.
     */
    private void removeGeofences(CallbackContext callbackContext, String[] geofenceIds) {
        GeofencingClient geofencingClient = getGeofencingClient(getActivity());
        if (geofenceIds != null && geofenceIds.length > 0) {
            geofencingClient.removeGeofences(Arrays.asList(geofenceIds))
                    .addOnSuccessListener((v) -> {
                        GeofenceManager.getInstance(getActivity()).removeGeofences(geofenceIds);
                        callbackContext.success();
                    })
                    .addOnFailureListener((e) -> {
                        sendErrorResponse(callbackContext, CommonError.GenericError.ordinal(), e.getMessage());
                    });
        } else {
            callbackContext.success();
        }
    }

    private void removeAllGeofences(String action, JSONArray args, CallbackContext callbackContext) {
        inThreadPool(() -> {
            try {
                if (hasLocationPermission()) {
                    if (hasBackgroundLocationPermission()) {
                        removeAllGeofences(callbackContext);
                    } else {
                        GeofenceManager.getInstance(getActivity()).removeAllGeofences();
                        callbackContext.success();
                    }
                } else {
                    GeofenceManager.getInstance(getActivity()).removeAllGeofences();
                    callbackContext.success();
                }

            } catch (Exception ex) {
                error(callbackContext, action, ex);
            }
        });
    }

    private void removeAllGeofences(CallbackContext callbackContext) {
        GeofencingClient geofencingClient = getGeofencingClient(getActivity());
        // Removing by PendingIntent drops every geofence registered with that intent, not just
        // those in GeofenceManager.
        geofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnSuccessListener((v) -> {
                    GeofenceManager.getInstance(getActivity()).removeAllGeofences();
                    callbackContext.success();
                })
                .addOnFailureListener((e) -> {
                    sendErrorResponse(callbackContext, CommonError.GenericError.ordinal(), e.getMessage());
                });
    }

    /**
     * The first context passed is the one kept; later contexts are ignored.
     */
    private GeofencingClient getGeofencingClient(Context context) {
        if (mGeofencingClient == null) {
            mGeofencingClient = LocationServices.getGeofencingClient(context);
        }

        return mGeofencingClient;
    }

    /**
     * Returns null for null or empty input, which the caller treats like an empty list. Each
     * request becomes a circular region that never expires, with the request id taken from the
     * DTO's id. The event value is passed straight in as the transition bitmask: with ENTER as 1
     * and EXIT as 2, an event of 3 watches both.
     */
    private List<Geofence> convertToGeofenceList(GeofenceRequest[] geofenceRequests) {
        List<Geofence> geofences = null;

        if (geofenceRequests != null && geofenceRequests.length > 0) {
            geofences = new ArrayList<>();

            for (GeofenceRequest dto : geofenceRequests) {
                Geofence.Builder geofenceBuilder = new Geofence.Builder()
                        .setCircularRegion(dto.getLatitude(), dto.getLongitude(), dto.getRadius())
                        .setTransitionTypes(dto.getEvent())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setRequestId(dto.getId());

                geofences.add(geofenceBuilder.build());
            }
        }

        return geofences;
    }

    private GeofencingRequest getGeofencingRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // If the device is already inside a region when it is added, an ENTER transition fires at
        // once.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        Intent intent = new Intent(getActivity(), GeofenceBroadcastReceiver.class);

        // The intent is mutable because Play services adds the transition details to it when it
        // fires; request code 0 with FLAG_UPDATE_CURRENT keeps reusing one intent.
        mGeofencePendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        return mGeofencePendingIntent;
    }

    /**
     * Reads the callback and geofences stored by the last AddGeofences call, so a newer call made
     * before the prompt finishes replaces the older one.
     */
    private void dispatchRequest(int requestType) {
        if (requestType == TYPE_ADD_GEOFENCES) {
            inThreadPool(() -> {
                addGeofences(callbackContext, mAddGeofencesRequest);
            });
        }
    }

    private boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestLocationPermission() {
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, CODE_PERMISSION_LOCATION);
    }

    /**
     * Before Android Q there is no separate background permission, so foreground access is enough.
     */
    private boolean hasBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            return true;
        }
    }

    private void openLocationDisclosure() {
        Intent intent = new Intent(getActivity(), LocationDisclosureActivity.class);
        cordova.startActivityForResult(this, intent, CODE_LOCATION_DISCLOSURE);
    }

    private void registerReceiver() {
        // The null check keeps repeated successful adds from registering the receiver more than
        // once.
        if (mReceiver == null) {
            mReceiver = getReceiver();

            IntentFilter intentFilter = new IntentFilter();
            // onReceive checks the action against "transition_enter" to pick the notification
            // texts.
            intentFilter.addAction("transition_enter");
            intentFilter.addAction("transition_exit");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        }
        // Reset even when already null, so that a later registerReceiver registers again.
        mReceiver = null;
    }

    private BroadcastReceiver getReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Expects a serializable list of Geofence under "geofence_list"; ids that
                // GeofenceManager does not know are skipped, with no event or notification.
                List<Geofence> list = (List<Geofence>) intent.getSerializableExtra("geofence_list");

                GeofenceManager manager = GeofenceManager.getInstance(context);

                for (Geofence geofence : list) {
                    GeofenceData dto = manager.getById(geofence.getRequestId());
                    if (dto != null) {
                        sendGeofencEventJs(dto);
                        showNotification(context, dto, "transition_enter".equals(intent.getAction()));
                    }
                }
            }
        };
    }

    private void sendGeofencEventJs(GeofenceData dto) {
        Map<String, Object> obj = new HashMap<>();
        obj.put("data", dto);

        String data = JsonHelper.toJson(obj);

        // The payload is the JSON object {"data": dto}, passed to a geofenceEvent document event
        // through a javascript: URL.
        webView.loadUrl("javascript:cordova.fireDocumentEvent('geofenceEvent' ,"+data+");");
    }

    private void showNotification(Context context, GeofenceData dto, boolean enter) {
        // Any transition other than ENTER uses the exit texts.
        String messageDefault = enter ? LanguageManager.getText("GeofenceEnterTitle") : LanguageManager.getText("GeofenceExitTitle");
        // A non-empty custom title or message from the geofence overrides the localized default.
        String title = getNotificationTitle(dto.getNotification(), messageDefault);

        messageDefault = enter ? LanguageManager.getText("GeofenceEnterMessage") : LanguageManager.getText("GeofenceExitMessage");
        String message = getNotificationMessage(dto.getNotification(), messageDefault);

        showNotification(context, title, message);
    }

    private String getNotificationTitle(GeofenceNotification notificationDto, String titleDefault) {
        return (notificationDto != null && !TextUtils.isEmpty(notificationDto.getTitle())) ?
                notificationDto.getTitle() : titleDefault;
    }

    private String getNotificationMessage(GeofenceNotification notificationDto, String messageDefault) {
        return (notificationDto != null && !TextUtils.isEmpty(notificationDto.getMessage())) ?
                notificationDto.getMessage() : messageDefault;
    }

    private void showNotification(Context context, String title, String message) {
        // Tapping the notification opens AmplusActivity, and auto-cancel dismisses it.
        Intent intent = new Intent(context, AmplusActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "Messaging_")
                        .setSmallIcon(R.drawable.ic_stat_notify_tracking)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pendingIntent)
                        .setColor(context.getResources().getColor(R.color.notification_tracking))
                        .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // nextInt(9999) gives 0 to 9998, so ids run from 1000 to 10998. A new random id per
        // notification usually keeps one transition from replacing another's notification.
        int id = new SecureRandom().nextInt(9999) + 1000;
        notificationManager.notify(id, builder.build());
    }

    /**
     * Used as the JSON deserialization target for AddGeofences arguments; it adds nothing to
     * GeofenceData.
     */
    private static class GeofenceRequest extends GeofenceData {

        public GeofenceRequest(String id, double latitude, double longitude, float radius, int event, HashMap<String, String> info, GeofenceNotification notification) {
            super(id, latitude, longitude, radius, event, info, notification);
        }
    }

    /**
     * These codes, 100 and 101, are sent to JS when location or background location is refused.
     */
    enum GeofenceError {
        LocationPermissionDenied(100),
        BackgroundLocationPermissionDenied(101);

        private int value;

        GeofenceError(int value) {
            this.value = value;
        }
    }
}
