/*
 * Lets the web layer pick a place on a map. SelectLocation records an optional target string and
 * opens the MapsLocation activity with request code 300, and onActivityResult turns the chosen
 * address and coordinates into a JSON reply. The CallbackContext and the target are kept in fields
 * between the two steps, because the answer arrives only when the activity finishes.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obrovio.core.activities.maps.MapsLocation;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PGMapsLocationPlugin extends BasePlugin {

    /**
     * Echoed back unchanged in the reply's target. A call without arguments keeps the value from
     * the previous call, which starts as the empty string.
     */
    String mTarget = "";

    //region Logica de los metodos del plugin
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Kept so that onActivityResult, which receives no callback, can answer this call.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        try {
            if (action.equals("SelectLocation")) {
                selectLocation(action, args, callbackContext);
                return true;
            }
        } catch (Exception ex) {
            error(callbackContext, action, ex);
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must match the code used in callMap; any other result is ignored.
        if(requestCode == 300) {
            if (resultCode == Activity.RESULT_OK){
                String address =  data.getStringExtra("address");
                // Index 0 is taken as latitude and index 1 as longitude when the reply is built.
                double[] coordinates =  data.getDoubleArrayExtra("coordinates");

                // Sin direccion se muestran las coordenadas
                String location = address;
                // Example: an empty address with coordinates {40.4, -3.7} gives the location text
                // "40.4 , -3.7", while the address field itself stays empty.
                if (address.isEmpty())
                    location = coordinates[0] + " , " + coordinates[1];

                try {
                    MapsResponse response = new MapsResponse(address, new CoordinatesResponse(coordinates[0], coordinates[1]), mTarget, location);
                    callbackContext.success(getJsonObject(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }

            }else{
                // Any result other than RESULT_OK, such as the user backing out, ends the call
                // through sendNoResult.
                sendNoResult(callbackContext);
            }
        }
    }

    private void selectLocation(String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        mTarget = args.getString(0);
                    }
                    // Only starts the activity; the reply comes later from onActivityResult.
                    callMap();
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    private void callMap(){
        Intent activity = new Intent(getActivity(), MapsLocation.class);
        cordova.startActivityForResult(this, activity, 300);
    }
    //endregion

    //region Clases
    class MapsResponse {
        /**
         * Shape of the reply: the address as picked, the nested coordinates, the caller's target,
         * and a display location that falls back to the coordinates.
         */
        String address;
        CoordinatesResponse coordinates;
        String target;
        String location;

        /**
         * Defaults to empty strings and the position (0, 0).
         */
        public MapsResponse() {
            address = "";
            coordinates = new CoordinatesResponse(0, 0);
            target = "";
            location = "";
        }

        public MapsResponse(String address, CoordinatesResponse coordinates, String target, String location) {
            this.address = address;
            this.coordinates = coordinates;
            this.target = target;
            this.location = location;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public CoordinatesResponse getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(CoordinatesResponse coordinates) {
            this.coordinates = coordinates;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    /**
     * Holds the picked position and is serialized as the nested coordinates object of
     * MapsResponse.
     */
    class CoordinatesResponse {
        double latitude;
        double longitude;

        public CoordinatesResponse() {
            this.latitude = 0;
            this.longitude = 0;
        }

        public CoordinatesResponse(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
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
    //endregion
}
