/*
 * Connects the JavaScript side of a Cordova app to the fleet tracking layer: choosing vehicles and
 * vehicle states, firing alarms, watching nearby points, starting and stopping the tracking
 * service, and changing the device's tracking configuration. execute maps an action name to a
 * wrapper method. The wrapper queues work on the Cordova thread pool, checks the arguments and
 * whether tracking is enabled, and parses the first argument's JSON into one of the inner request
 * classes. It then calls a same-named overload, which does the work and answers through success or
 * sendErrorResponse with a FleetError code. Shared state lives in Global._Config,
 * Global._NearbyPoints, the inherited callbackContext field and mTrackingConfigRequest. These let
 * a location-permission request end in onRequestPermissionResult, which resumes the action that
 * asked.
 */
package com.obrovio.core.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.exceptions.TrackingErrors;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.TrackingManager;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.DevConfig.DevConfigMode;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public action has a wrapper that takes (action, args, callbackContext) and an overload that
 * takes the CallbackContext and parsed values. Only the wrappers touch the raw JSONArray, and only
 * the overloads call the managers.
 */
public class PGFleetPlugin extends BasePlugin {

    /**
     * Request codes passed to requestLocationPermission; onRequestPermissionResult uses them to
     * tell which action to resume once the user answers.
     */
    private final static int CODE_PERMISSION_START_TRACKING = 1000;
    private final static int CODE_PERMISSION_CHANGE_TRACKING_CONFIG = 1001;
    /**
     * Holds the parsed config while the permission prompt is open, and is read back when code 1001
     * is granted. Only one pending request is held, so a second ChangeTrackingConfig before the
     * user answers replaces the first.
     */
    private TrackingConfigRequest mTrackingConfigRequest;

    /**
     * Every known action returns true right after its wrapper queues the work; the real answer
     * reaches the callback later from a pool thread. Unknown actions fall through to false. So
     * does an exception thrown while dispatching, after error() has already answered the callback.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // The callback is kept on the instance so that permission results and dialog buttons,
        // which arrive later, can answer the JavaScript caller. Only the actions that may ask for
        // location permission store it.
        if (action.equals("StartTrackingThread") || action.equals("ChangeTrackingConfig")) {
            this.callbackContext = callbackContext;
        }

        // Logs each incoming action name under the tag "Plugin".
        Log.d("Plugin", action);

        try {
            if (action.equals("StartWatchingNearbyPoints")) {
                startWatchingNearbyPoints(action, args, callbackContext);
                return true;
            } else if (action.equals("StopWatchingNearbyPoints")) {
                stopWatchingNearbyPoints(action, args, callbackContext);
                return true;
            } else if (action.equals("GetVehicles")) {
                getVehicles(action, args, callbackContext);
                return true;
            } else if (action.equals("GetStates")) {
                getVehicleStates(action, args, callbackContext);
                return true;
            } else if (action.equals("GetAlarms")) {
                getVehicleAlarms(action, args, callbackContext);
                return true;
            } else if (action.equals("SetVehicle")) {
                setVehicle(action, args, callbackContext);
                return true;
            } else if (action.equals("SetState")) {
                setVehicleState(action, args, callbackContext);
                return true;
            } else if (action.equals("FireAlarm")) {
                fireAlarm(action, args, callbackContext);
                return true;
            } else if (action.equals("GetCurrentVehicle")) {
                getCurrentVehicle(action, args, callbackContext);
                return true;
            } else if (action.equals("GetCurrentState")) {
                getCurrentVehicleState(action, args, callbackContext);
                return true;
            } else if (action.equals("StartTrackingThread")) {
                startTrackingThread(action, args, callbackContext);
                return true;
            } else if (action.equals("StopTrackingThread")) {
                stopTrackingThread(action, args, callbackContext);
                return true;
            } else if (action.equals("ChangeTrackingConfig")) {
                changeTrackingConfig(action, args, callbackContext);
                return true;
            }

        } catch (Exception ex) {
            error(callbackContext, action, ex);
        }

        return false;
    }


    /**
     * Only the fine-location entry of the permissions array is acted on. The grant is read from
     * grantResults[0], and the request code chooses which action to resume. Answers go to the
     * stored callbackContext field, not to a parameter, so they reach whoever last called
     * StartTrackingThread or ChangeTrackingConfig.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) throws JSONException {

        String LOCATION_PERMISSION_ACCESS = android.Manifest.permission.ACCESS_FINE_LOCATION;

        for (String permission : permissions) {

            if (permission.equals(LOCATION_PERMISSION_ACCESS)) {

                if (requestCode == CODE_PERMISSION_START_TRACKING) {

                    // On grant the inner overload is called directly on the thread pool, so the
                    // wrapper's tracking-enabled check is not repeated on this path.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        inThreadPool(() -> {
                            try {
                                startTrackingThread(callbackContext);
                            } catch (JSONException e) {
                                error(callbackContext, "StartTrackingThread", e);
                            }
                        });

                    } else {

                        // On denial the caller gets code 110 with the localized
                        // "LocationPermissionDenied" text, and tracking is not started.
                        sendErrorResponse(callbackContext, FleetError.LocationPermissionDenied.getValue(),  LanguageManager.getText("LocationPermissionDenied"));
                    }

                } else if (requestCode == CODE_PERMISSION_CHANGE_TRACKING_CONFIG) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        inThreadPool(() -> {
                            try {
                                // Resumes with the request saved in the wrapper before the prompt;
                                // the inner overload answers "insufficient params" if it is null.
                                changeTrackingConfig(callbackContext, mTrackingConfigRequest);
                            } catch (JSONException e) {
                                error(callbackContext, "ChangeTrackingConfig", e);
                            }
                        });
                    } else {
                        sendErrorResponse(callbackContext, FleetError.LocationPermissionDenied.getValue(),  LanguageManager.getText("LocationPermissionDenied"));
                    }
                }
            }
        }

        // Every permission result is logged here, whatever its request code and whether or not it
        // matched a branch above.
        Global.logPermission(permissions, grantResults);
    }

    /**
     * Needs one argument: a JSON array string of NearbyPoint objects. Tracking must also be
     * enabled. An empty args array gets MissingParameters, and a parse failure is reported through
     * error() with this action name.
     */
    private void startWatchingNearbyPoints(final String action, final JSONArray args, final CallbackContext callbackContext) {


        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                if (args.length() > 0) {
                    if (isTrackingEnabled()) {
                        try {
                            NearbyPoint[] points = JsonHelper.fromJson(args.getString(0), NearbyPoint[].class);
                            startWatchingNearbyPoints(callbackContext, points);
                        } catch (Exception e) {
                            error(callbackContext, action, e);
                        }
                    } else {
                        sendNoTrackingError(callbackContext);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * The array is stored in Global._NearbyPoints before the broadcast, so a receiver that reads
     * it on receipt sees the new points. The boolean extra tells receivers of the
     * "com.obrovio.action.TRACKING" intent that watching is on.
     */
    private void startWatchingNearbyPoints(CallbackContext context, NearbyPoint[] points) {
        Global._NearbyPoints = points;

        Intent intent = new Intent("com.obrovio.action.TRACKING");
        intent.putExtra("watchingNearbyPoints", true);
        getActivity().sendBroadcast(intent);


        context.success();
    }

    /**
     * Stopping needs no arguments and does not check whether tracking is enabled, so it is
     * accepted in any state.
     */
    private void stopWatchingNearbyPoints(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                try {
                    stopWatchingNearbyPoints(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });

    }

    /**
     * Clears the shared points first, then broadcasts the same action with the extra set to false.
     */
    private void stopWatchingNearbyPoints(CallbackContext context) {
        Global._NearbyPoints = null;

        Intent intent = new Intent("com.obrovio.action.TRACKING");
        intent.putExtra("watchingNearbyPoints", false);
        getActivity().sendBroadcast(intent);

        context.success();
    }

    /**
     * The argument is a JSON object read into DownloadRequest, e.g. {"download":true}, and its
     * flag chooses whether to refresh from the server before reading the local database.
     */
    private void getVehicles(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    try {
                        if (isTrackingEnabled()) {
                            DownloadRequest request = JsonHelper.fromJson(args.optString(0), DownloadRequest.class);
                            getVehicles(callbackContext, request.isDownload());
                        } else {
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * When download is true, the server list is fetched and inserted first. Any exception there
     * answers ConnectionError (106) and returns without reading the database. The result is one
     * VehicleResponse per stored vehicle, holding UID and registration. A null or empty list gives
     * an empty array, so a successful call always returns a JSON array.
     */
    private void getVehicles(CallbackContext context, boolean download) throws JSONException {

        if (download) {
            try {
                TrackingManager.downlodadAndInsertVehicles();
            } catch (Exception ex) {
                sendErrorResponse(context, FleetError.ConnectionError.getValue());
                return;
            }
        }

        ArrayList<Vehicle> vehicles = Global.getDatabaseManager().getVehicles();

        VehicleResponse[] response;

        if (vehicles != null && vehicles.size() > 0) {

            response = new VehicleResponse[vehicles.size()];

            // The running index fills the response array in the order the database returned the
            // vehicles.
            int count = 0;
            for (Vehicle vehicle : vehicles) {
                response[count++] = new VehicleResponse(vehicle.getVehicleUID(), vehicle.getRegistration());
            }
        } else {
            response = new VehicleResponse[0];
        }
        context.success(getJsonArray(response));
    }

    private void getVehicleStates(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    try {
                        if (isTrackingEnabled()) {
                            DownloadRequest request = JsonHelper.fromJson(args.optString(0), DownloadRequest.class);
                            getVehicleStates(callbackContext, request.isDownload());
                        } else {
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Same download-then-read pattern as getVehicles, but for vehicle states. A download failure
     * gives 106.
     */
    private void getVehicleStates(CallbackContext context, boolean download) throws JSONException {

        if (download) {
            try {
                TrackingManager.downlodadAndInsertStates();
            } catch (Exception ex) {
                sendErrorResponse(context, FleetError.ConnectionError.getValue());
                return;
            }
        }

        DatabaseManager databasemanager = Global.getDatabaseManager();

        // The local states are read with the argument false, and a null result is replaced by an
        // empty list below.
        ArrayList<VehicleState> states = databasemanager.getVehicleStatesAuto(false);

        // The null guard is needed because the "Auto" entry is appended next, and add on null
        // would throw.
        if(states == null) {
            states = new ArrayList<>();
        }

        // A synthetic state with id -1 named "Auto" always goes last. If the database holds states
        // 1 and 2, the reply lists 1, 2, then -1 "Auto"; with no stored states the reply still
        // holds the single "Auto" entry.
        states.add(new VehicleState(-1,"Auto", false));

        VehicleStateResponse[] response;

        if (states != null && states.size() > 0) {

            response = new VehicleStateResponse[states.size()];

            int count = 0;

            for (VehicleState state : states) {
                response[count++] = new VehicleStateResponse(state.getId(), state.getName());
            }
        } else {
            response = new VehicleStateResponse[0];
        }

        context.success(getJsonArray(response));
    }

    private void getVehicleAlarms(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    try {
                        if (isTrackingEnabled()) {
                            DownloadRequest request = JsonHelper.fromJson(args.optString(0), DownloadRequest.class);
                            getVehicleAlarms(callbackContext, request.isDownload());
                        } else {
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Downloading alarms needs a current vehicle, because the server fetch is made for that
     * vehicle's UID. With no vehicle set, the reply is 104 and nothing is read. Unlike states, no
     * synthetic entry is added, so the reply may be an empty array.
     */
    private void getVehicleAlarms(CallbackContext context, boolean download) throws JSONException {

        if (download) {
            try {

                Vehicle vehicle = TrackingManager.getCurrentVehicle();

                if (vehicle == null) {
                    sendErrorResponse(context, FleetError.VehicleNotEstablished.getValue());
                    return;
                }

                // Any exception from this download, or from getting the current vehicle, lands in
                // the catch below as ConnectionError (106).
                TrackingManager.downlodadAndInsertArlarms(vehicle.getVehicleUID());

            } catch (Exception ex) {
                sendErrorResponse(context, FleetError.ConnectionError.getValue());
                return;
            }
        }

        DatabaseManager databasemanager = Global.getDatabaseManager();

        // Reads the stored alarms with the argument false. Each becomes an id and name pair, and
        // null or empty gives an empty array.
        ArrayList<VehicleAlarm> alarms = databasemanager.getVehicleAlarmsAuto(false);

        VehicleAlarmResponse[] response;

        if (alarms != null && alarms.size() > 0) {
            response = new VehicleAlarmResponse[alarms.size()];
            int count = 0;
            for (VehicleAlarm alarm : alarms) {
                response[count++] = new VehicleAlarmResponse(alarm.getId(), alarm.getName());
            }
        } else {
            response = new VehicleAlarmResponse[0];
        }

        context.success(getJsonArray(response));
    }


    /**
     * The argument is parsed as VehicleRequest, which has the same uid and registration shape as
     * VehicleResponse. Only the uid is used to select the vehicle.
     */
    private void setVehicle(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    try {
                        if (isTrackingEnabled()) {
                            VehicleRequest request = JsonHelper.fromJson(args.optString(0), VehicleRequest.class);
                            setVehicle(callbackContext, request.getUid());
                        } else {
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });

    }

    /**
     * Only VehicleNotFoundException is turned into code 101 here; any other exception goes up to
     * the wrapper's catch and is reported by error().
     */
    private void setVehicle(CallbackContext context, long uid) {

        try {
            TrackingManager.setVehicle(uid);
            context.success();

        } catch (TrackingErrors.VehicleNotFoundException e) {
            sendErrorResponse(context, FleetError.VehicleNotFound.getValue());
            return;
        }
    }

    /**
     * The argument is parsed as VehicleStateRequest, and only its id is passed on. The "Auto"
     * entry returned by GetStates has id -1.
     */
    private void setVehicleState(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    try {
                        if (isTrackingEnabled()) {
                            VehicleStateRequest request = JsonHelper.fromJson(args.optString(0), VehicleStateRequest.class);
                            setVehicleState(callbackContext, request.getId());
                        } else {
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * An unknown state id thrown as VehicleStateNotFoundException becomes code 102; other failures
     * go up to the wrapper.
     */
    private void setVehicleState(CallbackContext context, int id) {
        try {
            TrackingManager.setVehicleState(id);
            context.success();
        } catch (TrackingErrors.VehicleStateNotFoundException e) {
            sendErrorResponse(context, FleetError.StateNotFound.getValue());
        }
    }

    /**
     * The argument is an AlarmLogRequest JSON object, e.g.
     * {"alarmId":3,"message":"…","autoposition":true,"attempts":4}.
     */
    private void fireAlarm(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (args.length() > 0) {
                    try {
                        if (isTrackingEnabled()) {
                            AlarmLogRequest request = JsonHelper.fromJson(args.optString(0), AlarmLogRequest.class);
                            fireAlarm(callbackContext, request);
                        } else {
                            sendNoTrackingError(callbackContext);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendMissingParametersError(callbackContext);
                }
            }
        });
    }

    /**
     * Builds an AlarmLog for the current vehicle and hands it to TrackingManager.fireAlarm. The
     * level is fixed at 1 and the fire date comes from DateTime.getAMPlusDateTime. The position is
     * either a fresh device fix or the request's lat/lon. If no vehicle is set, the reply is 104
     * and nothing is sent.
     */
    private void fireAlarm(CallbackContext context, AlarmLogRequest request) {

        Vehicle vehicle = TrackingManager.getCurrentVehicle();

        if (vehicle == null) {
            sendErrorResponse(context, FleetError.VehicleNotEstablished.getValue());
            return;
        }

        AlarmLog alarm = new AlarmLog();
        alarm.setAlarm(request.getAlarmId());
        alarm.setDetails(request.getMessage());
        alarm.setLevel(1);
        alarm.setUIDVehicle(vehicle.getVehicleUID());
        alarm.setFireDate(DateTime.getAMPlusDateTime());

        if (request.autoPosition) {
            // The fix is tried 5 times unless the request asks for 2 to 9. A request of 4 uses 4,
            // while 0 (key absent), 1 or 12 fall back to 5.
            int attempts = 5;
            if (request.attempts > 1 && request.attempts < 10) {
                attempts = request.attempts;
            }
            Location currentLocation = GeoLocationHelper.getLocationManager(getActivity().getApplicationContext())
                    .getLocation(attempts);

            // If no fix is found after the attempts, the reply is LocationNotAvailable (105) and
            // the alarm is not sent.
            if (currentLocation == null) {
                sendErrorResponse(context, FleetError.LocationNotAvailable.getValue());
                return;
            }

            // The X coordinate holds longitude and Y holds latitude, both on the device fix path
            // and on the manual path below.
            alarm.setXCoord(currentLocation.getLongitude());
            alarm.setYCoord(currentLocation.getLatitude());

        } else {
            alarm.setXCoord(request.getLongitude());
            alarm.setYCoord(request.getLatitude());
        }

        try {
            TrackingManager.fireAlarm(alarm);
            context.success();
        } catch (Exception e) {

            // The class is compared exactly, so only VehicleAlarmNotFoundException itself maps to
            // AlarmNotFound (103). Every other exception, a subclass included, is reported as
            // ConnectionError (106).
            if (e.getClass() == TrackingErrors.VehicleAlarmNotFoundException.class) {
                sendErrorResponse(context, FleetError.AlarmNotFound.getValue());
            } else {
                sendErrorResponse(context, FleetError.ConnectionError.getValue());
            }

            return;
        }

    }

    /**
     * Takes no arguments and needs tracking to be enabled.
     */
    private void getCurrentVehicle(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                if (isTrackingEnabled()) {
                    try {
                        getCurrentVehicle(callbackContext);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendNoTrackingError(callbackContext);
                }
            }
        });
    }

    /**
     * Answers a single JSON object with UID and registration, not an array, or 104 when no vehicle
     * has been set.
     */
    private void getCurrentVehicle(CallbackContext context) throws JSONException {

        Vehicle vehicle = TrackingManager.getCurrentVehicle();

        if (vehicle != null) {
            context.success(getJsonObject(new VehicleResponse(vehicle.getVehicleUID(), vehicle.getRegistration())));
        } else {
            sendErrorResponse(context, FleetError.VehicleNotEstablished.getValue());
        }
    }

    /**
     * Takes no arguments and needs tracking to be enabled.
     */
    private void getCurrentVehicleState(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                if (isTrackingEnabled()) {
                    try {
                        getCurrentVehicleState(callbackContext);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendNoTrackingError(callbackContext);
                }
            }
        });
    }

    /**
     * Answers the current state's id and name as one JSON object, built from
     * TrackingManager.getCurrentVehicleState.
     */
    private void getCurrentVehicleState(CallbackContext context) throws JSONException {

        JSONObject response = new JSONObject();

        VehicleState state = TrackingManager.getCurrentVehicleState();

        context.success(getJsonObject(new VehicleStateResponse(state.getId(), state.getName())));
    }

    /**
     * Permission is checked before the tracking mode. Without fine location the call only asks for
     * it and returns without answering; the answer comes later from onRequestPermissionResult or
     * from the dialog's Cancel button.
     */
    private void startTrackingThread(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                if (hasLocationPermission()) {

                    if (isTrackingEnabled()) {
                        try {
                            startTrackingThread(callbackContext);
                        } catch (Exception e) {
                            error(callbackContext, action, e);
                        }
                    } else {
                        sendNoTrackingError(callbackContext);
                    }
                } else {
                    requestLocationPermission(CODE_PERMISSION_START_TRACKING);
                }
            }
        });
    }

    /**
     * Starts the tracking service from the activity and reports success as soon as start returns.
     */
    private void startTrackingThread(CallbackContext context) throws JSONException {
        TrackingService.start(getActivity());
        context.success();
    }

    /**
     * Stopping is refused with NoTracking when tracking is not enabled in the current config.
     */
    private void stopTrackingThread(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                if (isTrackingEnabled()) {
                    try {
                        stopTrackingThread(callbackContext);
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    sendNoTrackingError(callbackContext);
                }
            }
        });
    }

    /**
     * Stops the tracking service and reports success as soon as stop returns.
     */
    private void stopTrackingThread(CallbackContext context) throws JSONException {
        TrackingService.stop(getActivity());
        context.success();
    }

    /**
     * Unlike the other actions, this one does not check that tracking is enabled, so it also works
     * while the mode is None. The request is parsed before the permission check so it can be
     * stored for the deferred path.
     */
    private void changeTrackingConfig(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                try {

                    if (args.length() > 0) {

                        TrackingConfigRequest request = JsonHelper.fromJson(args.getString(0), TrackingConfigRequest.class);

                        if (hasLocationPermission()) {
                            changeTrackingConfig(callbackContext, request);
                        } else {
                            // Kept for onRequestPermissionResult, which runs after the user
                            // answers the prompt.
                            mTrackingConfigRequest = request;
                            requestLocationPermission(CODE_PERMISSION_CHANGE_TRACKING_CONFIG);
                        }

                    } else {
                        // An empty args array gets the base class's insufficient-parameters reply
                        // instead of MissingParameters.
                        sendInsuficientParams(callbackContext);
                    }

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * First checks the values locally. Trace frequency must be at least 10, and send frequency
     * must be at least the trace frequency: sent 60 with trace 30 passes, trace 5 fails, and sent
     * 20 with trace 30 fails, each failure giving 107. Then the config is sent to the server for
     * this device, and on acceptance it is stored in Global._Config and the tracking service is
     * started or stopped to match.
     */
    private void changeTrackingConfig(CallbackContext context, TrackingConfigRequest request) throws JSONException {

        if (request != null) {
            int frequencySent = request.getSentFrequency();
            int frequencyTrace = request.getTraceFrequency();
            int trackingMode = request.getMode();

            if (frequencyTrace < 10 || frequencySent < frequencyTrace) {

                sendErrorResponse(context, FleetError.InvalidTrackingFrequency.getValue());
                return;

            } else {
                // The mode is used as an index into DevConfigMode.values(), so values above 2 get
                // 108 here. Reordering that enum would change which mode each number selects.
                if (trackingMode > 2) {
                    sendErrorResponse(context, FleetError.InvalidTrackingMode.getValue());
                    return;
                }

                String deviceId = DeviceUtil.getDeviceID(getActivity().getApplicationContext());
                DevConfigMode mode = DevConfigMode.values()[trackingMode];
                DevConfig config = new DevConfig(frequencySent, frequencyTrace, mode, "");

                try {
                    // The server's integer reply is mapped as follows: 0 applies the config, 3
                    // maps to 108, 4 maps to 107, and any other value maps to 109 with the number
                    // as its text.
                    int result = ServiceManager.setTrackingConfig(deviceId, config);

                    switch (result) {
                        case 0: {
                            // The old mode must be read before setTrackingConfig overwrites it, or
                            // the switch from None to another mode could not be detected.
                            DevConfigMode currentMode = Global._Config.getTrackingConfig().getMode();
                            Global._Config.setTrackingConfig(config);

                            // A new mode of None stops the service, and leaving None starts it. A
                            // change between two modes that are not None leaves the running
                            // service alone.
                            if (config.getMode() == DevConfigMode.None) {
                                TrackingService.stop(getActivity());
                            } else if (config.getMode() != DevConfigMode.None && currentMode == DevConfigMode.None) {
                                TrackingService.start(getActivity());
                            }

                            context.success();
                            break;
                        }

                        case 3: {
                            sendErrorResponse(context, FleetError.InvalidTrackingMode.getValue());
                            break;
                        }
                        case 4: {
                            sendErrorResponse(context, FleetError.InvalidTrackingFrequency.getValue());
                            break;
                        }
                        default: {
                            sendErrorResponse(context, FleetError.TrackingServerError.getValue(), String.valueOf(result));
                            break;
                        }
                    }

                } catch (SoapException e) {
                    sendErrorResponse(context, FleetError.TrackingServerError.getValue());
                    return;
                } catch (IOException e) {
                    sendErrorResponse(context, FleetError.ConnectionError.getValue());
                    return;
                } catch (TokenException e) {
                    sendErrorResponse(context, CommonError.GenericError.value, "Token");
                }
            }
        } else {
            sendInsuficientParams(context);
        }
    }

    /**
     * Holds the ChangeTrackingConfig argument. The field names match the keys of the JSON object
     * passed in, e.g. {"sentFrequency":60,"traceFrequency":30,"mode":1}.
     */
    private class TrackingConfigRequest {

        private int sentFrequency;
        private int traceFrequency;
        private int mode;

        public TrackingConfigRequest(int sentFrequency, int traceFrequency, int mode) {
            this.sentFrequency = sentFrequency;
            this.traceFrequency = traceFrequency;
            this.mode = mode;
        }

        public int getSentFrequency() {
            return sentFrequency;
        }

        public void setSentFrequency(int sentFrequency) {
            this.sentFrequency = sentFrequency;
        }

        public int getTraceFrequency() {
            return traceFrequency;
        }

        public void setTraceFrequency(int traceFrequency) {
            this.traceFrequency = traceFrequency;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Tracking counts as enabled only when a tracking config exists and its mode is not None.
     * Global._Config itself must already be set.
     */
    private boolean isTrackingEnabled() {
        return Global._Config.getTrackingConfig() != null && Global._Config.getTrackingConfig().getMode() != DevConfigMode.None;
    }

    /**
     * Sends FleetError 100 with the localized "NoTracking" text, and is shared by every action
     * that needs tracking.
     */
    private void sendNoTrackingError(CallbackContext context) {
        sendErrorResponse(context, FleetError.NoTracking.getValue(), LanguageManager.getText("NoTracking"));
    }

    /**
     * Sends the shared MissingParameters code with localized text when args is empty.
     */
    private void sendMissingParametersError(CallbackContext context) {
        sendErrorResponse(context, CommonError.MissingParameters.value, LanguageManager.getText("MissingParameters"));
    }

    private boolean hasLocationPermission() {
        return hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Runs on the UI thread because it builds a dialog. The dialog is passed to the base
     * requestPermission. Its Continue button asks for fine location again with the same code, and
     * Cancel answers 110 through the stored callbackContext.
     */
    private void requestLocationPermission(int code) {

        getActivity().runOnUiThread(() -> {
            requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, code, UIHelper.createConfirmDialog(getActivity(), LanguageManager.getText("DeniedLocationPermissionTitle"),
                    LanguageManager.getText("DeniedLocationPermissionMessage"), LanguageManager.getText("Continue"), (dialog, which) ->
                    requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, code), LanguageManager.getText("Cancel"), (dialog, which) ->
                    sendErrorResponse(callbackContext, FleetError.LocationPermissionDenied.getValue(), LanguageManager.getText("LocationPermissionDenied"))), null);
        });

    }

    /**
     * Holds the FireAlarm argument. The JSON keys are alarmId, message, attempts, autoposition,
     * lat and lon. Missing numbers read as 0 and a missing autoposition as false, so the manual
     * coordinates are used.
     */
    class AlarmLogRequest {

        int alarmId;
        String message;
        int attempts;

        @SerializedName("autoposition")
        boolean autoPosition;

        @SerializedName("lat")
        double latitude;

        @SerializedName("lon")
        double longitude;

        public AlarmLogRequest(int alarmId, String message, int attempts, boolean autoPosition, double latitude, double longitude) {
            this.alarmId = alarmId;
            this.message = message;
            this.attempts = attempts;
            this.autoPosition = autoPosition;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public int getAlarmId() {
            return alarmId;
        }

        public void setAlarmId(int alarmId) {
            this.alarmId = alarmId;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getAttempts() {
            return attempts;
        }

        public void setAttempts(int attempts) {
            this.attempts = attempts;
        }

        public boolean isAutoPosition() {
            return autoPosition;
        }

        public void setAutoPosition(boolean autoPosition) {
            this.autoPosition = autoPosition;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }


    /**
     * Holds the GetVehicles, GetStates and GetAlarms argument; a missing "download" key reads as
     * false, meaning the local database is used as is.
     */
    class DownloadRequest {

        boolean download;

        public DownloadRequest(boolean download) {
            this.download = download;
        }

        public boolean isDownload() {
            return download;
        }

        public void setDownload(boolean download) {
            this.download = download;
        }
    }

    /**
     * Extends the response type so that SetVehicle accepts the same {uid, registration} object
     * that GetVehicles returns.
     */
    class VehicleRequest extends VehicleResponse {

        public VehicleRequest(long uid, String registration) {
            super(uid, registration);
        }
    }

    /**
     * Holds one vehicle in replies: its UID and registration.
     */
    class VehicleResponse {

        long uid;
        String registration;

        public VehicleResponse(long uid, String registration) {
            this.uid = uid;
            this.registration = registration;
        }

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public String getRegistration() {
            return registration;
        }

        public void setRegistration(String registration) {
            this.registration = registration;
        }
    }


    /**
     * Extends the response type so that SetState accepts the same {id, name} object that GetStates
     * returns; only id is read.
     */
    class VehicleStateRequest extends VehicleStateResponse {

        public VehicleStateRequest(int id, String name) {
            super(id, name);
        }
    }

    /**
     * Holds one vehicle state in replies; id -1 is the synthetic "Auto" entry added by
     * getVehicleStates.
     */
    class VehicleStateResponse {

        int id;
        String name;

        public VehicleStateResponse(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Holds one alarm type in replies, with the id that FireAlarm expects as alarmId.
     */
    class VehicleAlarmResponse {

        int id;
        String name;

        public VehicleAlarmResponse(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Error codes 100 to 110 sent as the numeric error value. They are separate from CommonError,
     * which covers missing parameters and generic failures.
     */
    enum FleetError {

        NoTracking(100),
        VehicleNotFound(101),
        StateNotFound(102),
        AlarmNotFound(103),
        VehicleNotEstablished(104),
        LocationNotAvailable(105),
        ConnectionError(106),
        InvalidTrackingFrequency(107),
        InvalidTrackingMode(108),
        TrackingServerError(109),

        LocationPermissionDenied(110);

        /**
         * The number placed in the error reply; getValue returns it for sendErrorResponse.
         */
        private int value;

        FleetError(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
