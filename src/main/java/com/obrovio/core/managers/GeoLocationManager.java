/*
 * Gets a device location from Android's LocationManager by listening to both the network and GPS
 * providers. getLocation(secs) checks permission and provider state, then calls startCapture.
 * startCapture registers the listener on the main looper and seeds mLastKnownLocation with the
 * newer of the two cached fixes. A cached fix younger than two minutes is returned at once;
 * otherwise mLocation, which the listener keeps at the best fix per isBetterLocation, is polled
 * once a second. stopCapture unregisters the listener in every case. Because callbacks arrive on
 * the main looper, getLocation must run off the main thread for the listener to update mLocation
 * while it waits.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.util.PermissionHelper;

import java.util.concurrent.TimeUnit;

public class GeoLocationManager implements IGeoLocationManager {

	/**
	 * Best fix accepted by the listener during capture; it can be null until the first update.
	 */
	Location mLocation;
	/**
	 * Newer of the network and GPS cached fixes read in startCapture.
	 */
	Location mLastKnownLocation;
	Context mContext;
	/**
	 * Non-null only between startCapture and stopCapture.
	 */
	LocationManager mLocationMgr;

	 GeoLocationManager(Context context) {
	       mContext = context;
	 }

	 /**
	  * Returns a new instance on each call, so captured fixes are not shared between callers.
	  */
	 public static GeoLocationManager getInstance(Context context) {
	        return new GeoLocationManager(context);
	 }
	  
	 /**
	  * Keeps startCapture from registering the listener twice; it is set before the feature check,
	  * so it stays true until stopCapture even when location is unsupported.
	  */
	 boolean mStarted = false;
	 
	 boolean mLocationFeature = false;
	 boolean mGPSLocationFeature = false;
	 boolean mNetworkLocationFeautre = false;
	 boolean mGPSProviderEnabled = false;
	 boolean mNetworkProviderEnabled = false;

	 /**
	  * Update requests use at least 10 seconds and 1 metre between fixes.
	  */
	 static long MIN_TIME = TimeUnit.SECONDS.toMillis(10); 
	 static int MIN_DISTANCE = 1;
	 static int MAX_ACCURACY = 1000;
	 /**
	  * Accuracy margin in metres that the listener passes to isBetterLocation.
	  */
	 int mMaxAccuracy = 1000;
	 static final long MAX_TIME_BETWEEN_LOCATIONS = TimeUnit.MINUTES.toMillis(2);
	 
	 /**
	  *  Obtiene la mejor localización capturada
	  */
	 public Location getLocation() {	    	
	    	return mLocation;
	 }
	  
	  /**
	  * Obtiene la última localización conocida
	 */
	 public Location getLastKnownLocation() {	    	
	    	return mLastKnownLocation;
	 }

	  LocationListener mLocationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				mGPSProviderEnabled = true;
			} else {
				if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
					mNetworkProviderEnabled = true;
				}
			}
		}

		public void onProviderDisabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				mGPSProviderEnabled = false;
			} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				mNetworkProviderEnabled = false;
			}
		}

		public void onLocationChanged(Location location) {
            // A fix replaces mLocation only if isBetterLocation prefers it over the current best.
            boolean isBetter = isBetterLocation(location, mLocation, MAX_TIME_BETWEEN_LOCATIONS, mMaxAccuracy);
			if (isBetter) {
				mLocation = location;
			}
		}
	  };


	@Override
	public Location getLocation(int secs) {

		// Returns null when fine-location permission is missing or both providers are disabled.
		if (!hasLocationPermission(mContext) ||
				(!GeoLocationHelper.isProviderEnabled(mContext, LocationManager.NETWORK_PROVIDER) &&
				!GeoLocationHelper.isProviderEnabled(mContext, LocationManager.GPS_PROVIDER))){
			return null;
		}

		startCapture(MIN_TIME, MIN_DISTANCE, MAX_ACCURACY);
		// Long.MAX_VALUE when there is no cached fix, which forces the waiting path.
		long time = (mLastKnownLocation != null) ? (System.currentTimeMillis() - mLastKnownLocation.getTime()) : Long.MAX_VALUE;

		Location location;
		if (time >= MAX_TIME_BETWEEN_LOCATIONS) {
			int count = 0;
			while(true) {
				// mLocation is read before each one-second sleep; with secs 3 the loop sleeps four
				// times and returns the value read before the fourth sleep, which may still be
				// null, and with secs 0 it sleeps once.
				location = mLocation;
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {}

				if (count++ < secs) {
					if(location != null) {
						break;
					}
				}
				else {
					break;
				}
			}
		}
		else
			location = mLastKnownLocation;

		// Updates are removed on both paths, including when the cached fix was used.
		stopCapture();

		return location;
	}

	  public void startCapture(long minTime, float minDistance, int maxAccuracy) {
		if(mStarted) return;

	    mStarted = true;	    
	    
	    checkLocationFeatures(mContext);
	    // Without location support no listener is registered, and getLocation then waits with
	    // mLocation unchanged.
	    if(!mLocationFeature){
	    	AMPLogManager.warn("No hay soporte para localización.");
	    	return;
	    }
	    
	    mLocationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	 
	    Location lastNet=null;
	    Location lastGPS=null;
	    
	    if(mNetworkLocationFeautre){
	    	mNetworkProviderEnabled = mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    	mLocationMgr.requestLocationUpdates(
	                    LocationManager.NETWORK_PROVIDER,
	                    minTime,
	                    minDistance,
	                    mLocationListener,
                    Looper.getMainLooper());
	    	lastNet=mLocationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    }
	    else{
	    	AMPLogManager.warn("No hay soporte para localización por redes.");
	    }

	    if(mGPSLocationFeature){
	    	mGPSProviderEnabled = mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    	mLocationMgr.requestLocationUpdates(
	                     LocationManager.GPS_PROVIDER,
	                     minTime,
	                     minDistance,
	                     mLocationListener,
                    Looper.getMainLooper());
	    	
	    	lastGPS=mLocationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    }
	    else{
	    	AMPLogManager.warn("No hay soporte para localización pore GPS.");
	    }

	    // Keeps the fix with the later timestamp; when both are null, mLastKnownLocation keeps any
	    // value from an earlier capture.
	    if(lastGPS!=null && lastNet!=null){
	    	if(lastGPS.getTime()> lastNet.getTime())
	    		mLastKnownLocation=lastGPS;
	    	else
	    		mLastKnownLocation=lastNet;
	    }
	    else{
	    	if(lastGPS!=null && lastNet==null)
	    		mLastKnownLocation=lastGPS;
	    	else{
	    		if(lastNet!=null && lastGPS==null)
	    			mLastKnownLocation=lastNet;
	    	}
	    }	    
	  }

	  public void stopCapture() {
	    mStarted = false;
	    if (mLocationMgr != null) {
	      mLocationMgr.removeUpdates(mLocationListener);
	      mLocationMgr = null;
	    }
	  }

	  private void checkLocationFeatures(Context ctx) {	    
	   mLocationFeature = GeoLocationHelper.checkIfLocationAvailable(ctx);
	   mGPSLocationFeature = GeoLocationHelper.checkIfGpsLocationAvailable(ctx);
	   mNetworkLocationFeautre = GeoLocationHelper.checkIfNetworkLocationAvailable(ctx);
	  }


	/** Determines whether one Location reading is better than the current Location fix      
	  * @param location: The new Location that you want to evaluate      
	  * @param currentBestLocation: The current Location fix, to which you want to compare the new one */  
	public boolean isBetterLocation(Location location, Location currentBestLocation, long maxTimeSpan, int maxAccuracy) {    
	   // Example with a 2-minute span and a 1000 m margin: a fix 30 s newer whose accuracy radius
	   // is 50 m against 20 m is less accurate but not significantly, so it wins only from the
	   // same provider. The delta is cast to int, so a 0.7 m difference counts as neither more nor
	   // less accurate.
	   if (currentBestLocation == null) {        
		   // A new location is always better than no location  
	       return true;    
		}     
	   	   // Check whether the new location fix is newer or older    
	   long timeDelta = location.getTime() - currentBestLocation.getTime();    
	   // A time difference beyond maxTimeSpan decides the result before accuracy is compared.
	   boolean isSignificantlyNewer = timeDelta > maxTimeSpan;
	   boolean isSignificantlyOlder = timeDelta < - maxTimeSpan;
	   boolean isNewer = timeDelta > 0;
	  
       if (isSignificantlyNewer) {        
	     // If it's been more than maxTimeSpan milliseconds since the current location, use the new location
	     // because the user has likely moved
		  return true;    
		} else if (isSignificantlyOlder) {
	  	 // If the new location is more than maxTimeSpan milliseconds older, don't use it
	   return false;    
		} 

						
		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > maxAccuracy;
		
		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		if (isMoreAccurate) {
		  return true;    
		} else if (isNewer && !isLessAccurate) {    
			return true;
		}
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {    
			return true;    
		}		

		return false;
	 }  

	/** Checks whether two providers are the same */  
	private boolean isSameProvider(String provider1, String provider2) {    
		// Two null providers count as the same provider.
		if (provider1 == null) {      
			return provider2 == null;    
		}  
		return provider1.equals(provider2);
	}

	private boolean hasLocationPermission(Context context){
		// Only fine-location permission is checked; coarse-only permission makes getLocation
		// return null.
		return PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
	}

}
