/*
 * Gets a device location through Google Play services' fused location provider. getLocation(secs)
 * checks permission and provider state, then blocks until the cached last location arrives and
 * returns it if it is younger than two minutes. Otherwise it requests a high-accuracy current fix
 * and polls mLocation every 100 ms for up to secs seconds, falling back to the cached fix. The
 * current fix reaches mLocation only through its completion listener, which Tasks run on the main
 * thread, so the caller must be on another thread.
 */
package com.obrovio.core.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.util.PermissionHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GeolocationManagerGoogleApi implements IGeoLocationManager {

	Context mContext;
	FusedLocationProviderClient mClient;

	private final long MAX_TIME_BETWEEN_LOCATIONS = TimeUnit.MINUTES.toMillis(2);

	Location mLocation;
	Location mLastLocation;

	GeolocationManagerGoogleApi(Context context) {
		mContext = context;
	}

	public static GeolocationManagerGoogleApi getInstance(Context context) {
		return new GeolocationManagerGoogleApi(context);
	}

	@SuppressLint("MissingPermission")
	@Override
	public Location getLocation(int secs) {
		if (!hasLocationPermission(mContext) ||
				(!GeoLocationHelper.isProviderEnabled(mContext, LocationManager.NETWORK_PROVIDER) &&
				!GeoLocationHelper.isProviderEnabled(mContext, LocationManager.GPS_PROVIDER))){
			return null;
		}

		// A client is obtained on each call, before requestLastLocation uses it.
		mClient = LocationServices.getFusedLocationProviderClient(mContext);

		requestLastLocation();

		long time = (mLastLocation != null) ? (System.currentTimeMillis() - mLastLocation.getTime()) : Long.MAX_VALUE;

		// A cached fix younger than two minutes is returned without requesting a new one.
		if (time < MAX_TIME_BETWEEN_LOCATIONS)
			return mLastLocation;


		CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

		mClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken())
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						// A successful task with no fix leaves mLocation null, and the loop keeps
						// waiting.
						mLocation = task.getResult();
					}
				});

		Location location;
		int count = 0;
		while(true) {
			location = mLocation;
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {}

			// With secs 2 the loop checks 21 times, about 2.1 s, before giving up.
			if (count++ < secs*10) {
				if(location != null) {
					break;
				}
			}
			else {
				break;
			}
		}

		// The fallback may be older than two minutes, or null when no cached fix exists.
		if (location == null)
			location = mLastLocation;

		// Cancels the current-location request if it is still pending when the method returns.
		cancellationTokenSource.cancel();

		return location;
	}

	@SuppressLint("MissingPermission")
	private void requestLastLocation() {
		Task<Location> lastLocation = mClient.getLastLocation()
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						mLastLocation = task.getResult();
						if (mLastLocation != null) {
							Log.d("LastLocation", new Date(mLastLocation.getTime()).toString());
						}
					}
				});

		// Polls every 50 ms until the task completes; an interrupt stops the wait early.
		while (!lastLocation.isComplete()) {
			try {
				TimeUnit.MILLISECONDS.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}

		// The result is read directly here, so mLastLocation is set even if the listener has not
		// run yet.
		if (lastLocation.isSuccessful()) {
			mLastLocation = lastLocation.getResult();
		}
	}

	private boolean hasLocationPermission(Context context){
		return PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
	}
}
