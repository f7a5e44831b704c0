/*
 * Lets the user pick a point on a Google map and returns its reverse-geocoded address and
 * coordinates to the calling activity. Once the map is ready and fine location permission is held,
 * setup enables the my-location layer and requests a one-shot location fix. That fix is routed
 * through the same long-click handler a user tap uses, which geocodes the point, drops a marker,
 * stores mAddress and mCoordinates and reveals the done button. The done button packs those two
 * fields into the result intent. onResume and onPause register and drop the pending location
 * request.
 */
package com.obrovio.core.activities.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.utils.LocaleHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsLocation extends AppCompatActivity {

    final String TAG = "MapsLocation";

    /**
     * Request code passed to the permission request and checked in onRequestPermissionsResult
     * before setup runs.
     */
    private static final int CODE_PERSMISSION_LOCATION = 1000;

    GoogleMap mMap;

    MenuItem menuItemType;
    FloatingActionButton fabDone;

    /**
     * Result extras: the address as a String and the coordinates as a two-element double array,
     * latitude first.
     */
    public final static String EXTRA_MAP_COORDINATES = "coordinates";
    public final static String EXTRA_MAP_ADDRESS = "address";

    String mAddress = "";
    /**
     * Stays at (0, 0) until setAddressMarker records a chosen point.
     */
    LatLng mCoordinates = new LatLng(0, 0);

    /**
     * Set when the my-location button is tapped and cleared by the next camera-idle event, which
     * then treats the camera target as the chosen point.
     */
    private boolean myLocationButtonClicked = false;

    /**
     * Non-null only while a one-shot location request is registered; setup checks it to avoid
     * registering a second one, and both the callback and onPause clear it.
     */
    private LocationCallback locationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // When the activity is recreated, global primitives are restored before the UI is built.
        if (savedInstanceState != null)
            ApplicationStateManager.restoreGlobalPrimitives(getApplicationContext(), savedInstanceState);

        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, renderer -> {
            Log.d("onMapsSdkInitialized", renderer.toString());
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.MapsTitle);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // setup does nothing while mMap is null, so it is attempted both here and in onResume;
            // whichever runs after the map is ready does the work.
            mapFragment.getMapAsync(googleMap -> {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setOnMapLongClickListener(mLongClick);
                if (hasLocationPermission())
                    setup();
            });
        }

        fabDone = findViewById(R.id.fab_done);
        // Hidden until a point is chosen; its visibility also tells setup whether a point already
        // exists.
        fabDone.setVisibility(View.GONE);
        fabDone.setOnClickListener(mSave);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e(TAG, "onSaveInstanceState");

        ApplicationStateManager.saveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e(TAG, "RestoreInstanceState");

        // Global._Restored makes the full restore run only while the flag is unset, so repeated
        // restores do not repeat it.
        if (!Global._Restored) {
            ApplicationStateManager.restoreInstanceState(getApplicationContext(), savedInstanceState);
            Global._Restored = true;
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    private final View.OnClickListener mSave = view -> {
        // Sends the chosen address and coordinates back with RESULT_OK; otherwise shows the
        // NoLocationSet message.
        if (mAddress != null) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_MAP_ADDRESS, mAddress);
            intent.putExtra(EXTRA_MAP_COORDINATES, new double[] { mCoordinates.latitude, mCoordinates.longitude });
            setResult(RESULT_OK, intent);
            finishActivity(300);
            finish();
        } else
            UIHelper.showLongMessage(getApplicationContext(), LanguageManager.getText("NoLocationSet"));
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // setup runs only when the fine location permission is among the results, the
                // first grant result is granted and the request code matches
                // CODE_PERSMISSION_LOCATION.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && (requestCode == CODE_PERSMISSION_LOCATION))
                    setup();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);

        menuItemType = menu.findItem(R.id.action_type);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_type) {
            changeMapType();
        }

        return true;
    }

    /**
     * Clearing the map first keeps at most one marker on screen; the returned address then
     * replaces whatever getAddress left in mAddress.
     */
    private void setAddressMarker(double lat, double lon) {
        mMap.clear();
        String address = getAddress(lat, lon);
        showMarker(address, lat, lon);
        mAddress = address;
        mCoordinates = new LatLng(lat, lon);
    }

    private final GoogleMap.OnMapLongClickListener mLongClick = latLng -> {
        setAddressMarker(latLng.latitude, latLng.longitude);
        // Every picked point, whether from a tap, a location fix or the my-location button, passes
        // through here, so the done button becomes visible after the first one.
        if (fabDone.getVisibility() == View.GONE)
            fabDone.setVisibility(View.VISIBLE);
    };

    private void changeMapType() {
        if (mMap != null) {
            // Toggles between normal and hybrid; the menu icon shows the type the next tap
            // switches to.
            if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                menuItemType.setIcon(R.drawable.ic_map_normal);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                menuItemType.setIcon(R.drawable.ic_map_hybrid);
            }
        }
    }

    private void showMarker(String address, double lat, double lon) {
        // With no geocoded address the title falls back to the raw coordinates, e.g. 40.4 and -3.7
        // give "40.4 , -3.7".
        if (address.isEmpty())
            address = lat + " , " + lon;

        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lon))
                .title(address));

        // addMarker can return null, so the info window is opened only on a real marker.
        if (marker != null)
            marker.showInfoWindow();
    }

    /**
     * Reverse-geocodes one point into a single line, returning an empty string when the geocoder
     * throws, finds nothing or the address has no lines.
     */
    private String getAddress(double lat, double lon) {

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // Cleared as a side effect; setAddressMarker assigns the returned value afterwards.
            mAddress = null;
            List<Address> address = null;

            try {
                // At most one result is requested; an IOException leaves address null and falls
                // through to the empty return.
                address = geocoder.getFromLocation(lat, lon, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (address != null
                    && address.size() > 0) {
                Address field = address.get(0);
                StringBuilder text = new StringBuilder();
                // getMaxAddressLineIndex is -1 when the address has no lines, leaving text empty;
                // with lines "Main St 1" and "Springfield" the loop builds "Main St 1,
                // Springfield, " before the trailing separator is cut.
                int count = field.getMaxAddressLineIndex();

                if (count > -1) {
                    for (int a = 0; a <= count; a++) {
                        text.append(field.getAddressLine(a));

                        text.append(", ");
                    }

                    // Quita el ", " final: "A, B, " becomes "A, B".
                    if (text.length() > 1)
                        text.delete(text.length() - 2, text.length());
                }

                return text.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return "";
    }

    @Override
    protected void onStart() {
        super.onStart();

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so the dialog appears whenever it is off, even if
        // other providers are on.
        boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Offer to open the location settings when GPS is off
        if (!enabled) {
            UIHelper.createDialog(this).setTitle(LanguageManager.getText("GPSDisabled"))
                    .setMessage(LanguageManager.getText("EnableGPSQuestion"))
                    .setPositiveButton(LanguageManager.getText("Yes"), (dialog, which) -> enableLocationSettings())
                    .setNegativeButton(LanguageManager.getText("No"), (dialog, which) -> {
                    }).show();
        }
    }

    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (locationCallback != null) {
            // Dropping the pending request here and nulling the field lets the next onResume
            // register a fresh one through setup.
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume. A location request is registered only while none is pending
        // and no point has been chosen yet.
        if (hasLocationPermission())
            setup();
        else
            requestLocationPermission(CODE_PERSMISSION_LOCATION);
    }

    /**
     * Suppresses the lint permission check; each caller checks hasLocationPermission or a granted
     * result first.
     */
    @SuppressLint("MissingPermission")
    private void setup() {
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);

            final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // No request is made while one is pending or after a point has been picked, so a
            // resume does not override the user's choice.
            if (locationCallback == null && fabDone.getVisibility() == View.GONE) {
            // High-accuracy updates every 5000 ms with no minimum displacement, but the callback
            // removes itself after its first result, so only one batch of fixes is used.
            fusedLocationClient.requestLocationUpdates(LocationRequest.create()
                            .setInterval(5000)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setSmallestDisplacement(0),
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(@NonNull LocationResult locationResult) {
                            // Each location in the batch zooms the camera to level 17 and is
                            // picked as if long-clicked, so the last location in the batch ends up
                            // as the chosen point.
                            for (Location location : locationResult.getLocations()) {
                                LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 17));
                                mLongClick.onMapLongClick(loc);
                            }

                            fusedLocationClient.removeLocationUpdates(this);
                            locationCallback = null;
                        }

                        @Override
                        public void onLocationAvailability(@NonNull LocationAvailability availability) {

                        }
                    },
                    Looper.myLooper()
            );
            }

            // Returning false keeps the default behaviour of moving the camera to the user's
            // location; the flag lets the camera-idle listener pick up the point once that move
            // ends.
            mMap.setOnMyLocationButtonClickListener(() -> {
                myLocationButtonClicked = true;
                return false;
            });

            mMap.setOnCameraIdleListener(() -> {
                if (myLocationButtonClicked) {
                    // Only camera stops that follow a my-location tap choose a point; ordinary
                    // panning leaves the selection alone.
                    mLongClick.onMapLongClick(mMap.getCameraPosition().target);
                    myLocationButtonClicked = false;
                }
            });
        }
    }

    private boolean hasLocationPermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestLocationPermission(int requestCode) {
        // The confirm dialog passed to PermissionHelper asks for the same permission again with
        // the same request code when Continue is pressed; Cancel has no handler.
        runOnUiThread(() -> PermissionHelper.requestPermission(MapsLocation.this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                requestCode,
                UIHelper.createConfirmDialog(MapsLocation.this,
                        LanguageManager.getText("DeniedLocationPermissionTitle"),
                        LanguageManager.getText("DeniedLocationPermissionMessage"),
                        LanguageManager.getText("Continue"),
                        (dialog, which) -> PermissionHelper.requestPermission(MapsLocation.this,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                requestCode),
                        LanguageManager.getText("Cancel"), null),
                null));
    }
}
