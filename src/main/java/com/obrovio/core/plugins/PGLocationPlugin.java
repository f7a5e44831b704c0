/*
 * Serves location requests from the Cordova web layer. execute routes each action name to a pair
 * of methods: the first parses the JSON arguments on Cordova's thread pool, and the second does
 * the work and answers through the CallbackContext, either with success or with a numeric
 * LocationError code. The current position comes from GeoLocationHelper with a retry count, and
 * Android's Geocoder turns coordinates into address text or address text into coordinates. When
 * fine-location permission is missing, the attempt count or geocoding request is kept in fields
 * together with the callback, and onRequestPermissionResult resumes the work once the user grants
 * it.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.utils.serializer.JsonHelper;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGLocationPlugin extends BasePlugin {

    //region Constantes
    private static final int CODE_PERMISSION_GET_LOCATION = 1000;
    /**
     * Together with the code above, this tells onRequestPermissionResult which action to resume
     * after the permission dialog closes.
     */
    private static final int CODE_PERMISSION_GET_ADDRESS_BY_COORDS = 1001;
    //endregion

    //region Variables
    private int mAttempts = 5;
    /**
     * This field and the attempt count above hold the arguments of a call that is waiting on the
     * permission dialog. A later call that also needs permission before the answer arrives
     * replaces them, just as it replaces the stored callbackContext.
     */
    private GeocodingRequest mGeocodingRequest;
    //endregion

    //region Enums
    enum LocationError {
        /**
         * These are the numeric codes 105 to 108, which reach the caller through sendErrorResponse
         * by way of value.
         */
        LocationNotAvailable(105),
        InvalidCoordinate(106),
        LocationPermissionDenied(107),
        LocationDisabled(108);

        private int value;

        private LocationError(int value) {
            this.value = value;
        }
    }
    //endregion

    //region Logica de los metodos del plugin
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stored so the permission callback, which has no callback parameter, can reply to the
        // waiting call. Only the actions that may ask for location permission store it.
        if (action.equals("GetLocation") || action.equals("GetAddressByCoords")) {
            this.callbackContext = callbackContext;
        }
        Log.d("Plugin", action);
        try {
            // Each handler only queues work on the thread pool, so true is returned before the
            // reply is sent.
            if (action.equals("GetLocation")) {
                getLocation(action, args, callbackContext);
                return true;
            }
            else if (action.equals("GetAddressByCoords")) {
                getAddressByCoords(action, args, callbackContext);
                return true;
            }
            else if (action.equals("GetCoordsByAddress")) {
                getCoordsByAddres(action, args, callbackContext);
                return true;
            }
            else if (action.equals("IsLocationEnabled")) {
                isLocationEnabled(action, args, callbackContext);
                return true;
            }
            else if (action.equals("OpenLocationSettings")) {
                openLocationSettings(action, args, callbackContext);
                return true;
            }
        } catch (Exception ex) {
            error(callbackContext, action, ex);
        }

        // Unknown actions fall through to false, and so does a dispatch that threw after its
        // exception was passed to error.
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the ACCESS_FINE_LOCATION entry is acted on; any other permission in the result is
        // skipped.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The request code chooses which stored call to resume. Like the first
                    // attempt, the resumed work runs through the thread pool, using the values
                    // saved when permission was requested.
                    if(requestCode == CODE_PERMISSION_GET_LOCATION) {
                        inThreadPool(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getLocation(callbackContext, mAttempts);
                                } catch (JSONException ex){
                                    error(callbackContext, "GetLocation", ex);
                                }
                            }
                        });
                    }
                    else if(requestCode == CODE_PERMISSION_GET_ADDRESS_BY_COORDS) {
                        inThreadPool(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getAddressByCoords(callbackContext, mGeocodingRequest);
                                } catch (JSONException ex){
                                    error(callbackContext, "GetAddressByCoords", ex);
                                }
                            }
                        });
                    }
                }
                else {
                    // A denial answers the waiting call with code 107 and a localized text,
                    // whichever action asked.
                    sendErrorResponse(callbackContext, LocationError.LocationPermissionDenied.value, LanguageManager.getText("LocationPermissionDenied"));
                }
            }
        }

        // Runs for every permission result, whether or not location was among the permissions.
        Global.logPermission(permissions, grantResults);
    }

    /**
     * Entry point for GetLocation. It either fetches the location at once or, without permission,
     * saves the attempt count and asks for permission, which leaves the reply to
     * onRequestPermissionResult.
     */
    private void getLocation(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // optInt yields 0 for a missing or non-numeric value, so only a positive
                    // number overrides the default. For example, [3] gives 3, while [0] or ["x"]
                    // keep 5.
                    int attempts = 5;
                    if(args.length() > 0) {
                        int constructorArg = args.optInt(0);
                        if(constructorArg > 0)
                            attempts = constructorArg;
                    }

                    if(hasLocationPermission()) {
                        getLocation(callbackContext, attempts);
                    } else {
                        // Saved because the permission callback receives none of this call's
                        // arguments.
                        mAttempts = attempts;
                        requestLocationPermission(CODE_PERMISSION_GET_LOCATION);
                    }
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * Sends LocationDisabled when neither the network nor the GPS provider is on, and
     * LocationNotAvailable when the helper's getLocation(attempts) returns null. Otherwise it
     * sends latitude, longitude and altitude as one JSON object.
     */
    private void getLocation(CallbackContext callbackContext, int attempts) throws JSONException {
        boolean isLocationEnabled = GeoLocationHelper.isProviderEnabled(getActivity().getApplicationContext(), LocationManager.NETWORK_PROVIDER) || GeoLocationHelper.isProviderEnabled(getActivity().getApplicationContext(), LocationManager.GPS_PROVIDER);
        if (!isLocationEnabled) {
            sendErrorResponse(callbackContext, LocationError.LocationDisabled.value, LanguageManager.getText("LocationDisabled"));
            return;
        }

        Location location = GeoLocationHelper.getLocationManager(getActivity().getApplicationContext()).getLocation(attempts);
        if (location == null) {
            sendErrorResponse(callbackContext, LocationError.LocationNotAvailable.value, LanguageManager.getText("CannotGetLocation"));
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double altitude = location.getAltitude();

        JSONObject obj = new JSONObject();
        obj.put("latitude", latitude);
        obj.put("longitude", longitude);
        obj.put("altitude", altitude);


        callbackContext.success(obj);
    }

    /**
     * Entry point for GetAddressByCoords. When present, args[0] is a JSON string parsed into a
     * GeocodingRequest; with no argument the request stays null and the device's current position
     * is used instead.
     */
    private void getAddressByCoords(String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GeocodingRequest request = null;
                    if(args.length() > 0) {
                        String constructorArg = args.getString(0);
                        request = JsonHelper.fromJson(constructorArg, GeocodingRequest.class);
                    }
                    getAddressByCoords(callbackContext, request);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * A null request geocodes the device's own position, which needs location permission; a
     * request supplies its coordinates as given. Out-of-range coordinates are rejected with
     * InvalidCoordinate before the Geocoder is called, and an empty address string is still sent
     * as success.
     */
    private void getAddressByCoords(CallbackContext callbackContext, GeocodingRequest request) throws JSONException {
        String address;
        double latitude, longitude;

        if(request == null) {
            if(!hasLocationPermission()) {
                // Stores the null request so that the retry from onRequestPermissionResult takes
                // this same branch and reads the current position.
                mGeocodingRequest = request;
                requestLocationPermission(CODE_PERMISSION_GET_ADDRESS_BY_COORDS);
                return;
            }

            // Fixed at 5 for this action, independent of any count passed to GetLocation.
            int attempts = 5;
            Location location = GeoLocationHelper.getLocationManager(getActivity().getApplicationContext()).getLocation(attempts);
            if (location == null) {
                sendErrorResponse(callbackContext, LocationError.LocationNotAvailable.value, LanguageManager.getText("CannotGetLocation"));
                return;
            }

            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            latitude = request.getLatitude();
            longitude = request.getLongitude();
        }

        if(!validateCoordinates(latitude, longitude)) {
            sendErrorResponse(callbackContext, LocationError.InvalidCoordinate.value);
            return;
        }

        address = getAddressByCoords(latitude, longitude);
        GeocodingResponse response = new GeocodingResponse(latitude, longitude, address);
        callbackContext.success(getJsonObject(response));
    }

    /**
     * Asks the Geocoder for at most one match and joins all of its address lines with ", ". The
     * result is the empty string when there is no match or any step throws, so the caller never
     * gets null.
     */
    private String getAddressByCoords(double latitude, double longitude) {
        String address = "";
        try {
            Address location;
            Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());

            List<Address> addresses = null;
            try {
                // An IOException, such as having no network, leaves addresses null, which produces
                // the empty result.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0) {
                location = addresses.get(0);

                StringBuilder addressText = new StringBuilder();

                // getMaxAddressLineIndex is -1 when the match has no lines, and then the address
                // stays empty.
                int indexLastAddress = location.getMaxAddressLineIndex();
                if(indexLastAddress > -1){

                    // Example: the lines "Calle 1" and "Madrid" build "Calle 1, Madrid, ", and
                    // cutting the trailing separator gives "Calle 1, Madrid".
                    for (int i = 0; i <= indexLastAddress; i++){
                        String parte = location.getAddressLine(i);
                        addressText.append(parte + ", ");
                    }

                    // Quita el ", " final
                    if (addressText.length() > 1)
                        addressText.delete(addressText.length() - 2, addressText.length());

                    address = addressText.toString();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Entry point for GetCoordsByAddress: args[0] is a JSON string parsed into a GeocodingRequest,
     * and its address is what gets geocoded.
     */
    private void getCoordsByAddres(String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GeocodingRequest request = null;
                    if(args.length() > 0) {
                        String constructorArg = args.getString(0);
                        request = JsonHelper.fromJson(constructorArg, GeocodingRequest.class);
                    }
                    getCoordsByAddres(callbackContext, request);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * With no request the reply is MissingParameters, and when the Geocoder finds nothing it is
     * LocationNotAvailable. Otherwise the reply carries the first match's coordinates alongside
     * the address text exactly as the caller sent it.
     */
    private void getCoordsByAddres(CallbackContext callbackContext, GeocodingRequest request) throws JSONException {
        if(request == null) {
            sendErrorResponse(callbackContext, CommonError.MissingParameters.value);
            return;
        }

        String address = request.getAddress();
        LatLng latLng = getCoordsByAddress(address);
        if (latLng == null) {
            sendErrorResponse(callbackContext, LocationError.LocationNotAvailable.value, LanguageManager.getText("CannotGetLocation"));
            return;
        }
        GeocodingResponse response = new GeocodingResponse(latLng.latitude, latLng.longitude, address);
        callbackContext.success(getJsonObject(response));
    }

    /**
     * Returns null when nothing is found or lookup fails.
     */
    private LatLng getCoordsByAddress(String address) {
        LatLng coord = null;

        try {
            Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Limited to one result, since only the first match's position is used.
                addresses = geocoder.getFromLocationName(address, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0) {
                coord = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return coord;
    }

    private void isLocationEnabled(String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    isLocationEnabled(callbackContext);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * The answer is the integer 1 or 0, not a JSON boolean.
     */
    private void isLocationEnabled(CallbackContext callbackContext) {
        boolean isEnabled = isLocationEnabled();
        callbackContext.success(isEnabled ? 1 : 0);
    }

    private void openLocationSettings(String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    openLocationSettings(callbackContext);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * Replies with success right after asking the helper to open the settings, without waiting for
     * the user to change anything.
     */
    private void openLocationSettings(CallbackContext callbackContext) {
        GeoLocationHelper.openLocationSettings(getActivity());
        callbackContext.success();
    }
    //endregion

    //region Metodos auxiliares
    private boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestLocationPermission(int code) {
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, code);
    }

    /**
     * True when either the GPS or the network provider is on, read from the system LocationManager
     * directly rather than through GeoLocationHelper.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        return (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The bounds are strict: latitude must lie in (-90, 90) and longitude in (-180, 180). So
     * exactly 90 or -180 is rejected, while 45.5, -3.7 passes; NaN fails every comparison and is
     * rejected too.
     */
    private boolean validateCoordinates(double latitude, double longitude) {
        if((latitude < 90 && latitude > -90) && (longitude < 180 && longitude > -180))
            return true;

        return false;
    }
    //endregion

    //region Clases
    private class GeocodingRequest {
        /**
         * Carries whichever half of a lookup is known, either coordinates for GetAddressByCoords
         * or address text for GetCoordsByAddress. It is filled from the caller's JSON by
         * JsonHelper.fromJson, and a constructor that omits a value leaves it at 0 or null.
         */
        private double latitude, longitude;
        String address;

        public GeocodingRequest(double latitude, double longitude, String address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = address;
        }

        public GeocodingRequest(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public GeocodingRequest(String address) {
            this.address = address;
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

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * Reuses the request's three fields, so both lookups reply with latitude, longitude and
     * address together.
     */
    private class GeocodingResponse extends GeocodingRequest {
        public GeocodingResponse(double latitude, double longitude, String address) {
            super(latitude, longitude, address);
        }

        public GeocodingResponse(double latitude, double longitude) {
            super(latitude, longitude);
        }

        public GeocodingResponse(String address) {
            super(address);
        }
    }
    //endregion
}
