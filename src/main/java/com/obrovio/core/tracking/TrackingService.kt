/*
 * Runs a foreground service that records device positions in the local database and uploads them
 * to a server on a timer, taking each server reply as the new tracking configuration. onCreate
 * reads the tracking mode and whether Google Play services is present. With Play services,
 * positions come from the fused provider; without it, they come from LocationManager's network and
 * GPS providers. Both sources feed onLocationChanged, which saves the fix, logs it and checks
 * watched nearby points. onStartCommand must follow a full onCreate to start the timer, the
 * updates and the notification, and onDestroy undoes these using the same availability flag. A
 * local broadcast turns nearby-point watching on or off.
 */
package com.obrovio.core.tracking

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.obrovio.core.R
import com.obrovio.core.activities.AmplusActivity
import com.obrovio.core.data.NearbyPoint
import com.obrovio.core.globals.GeoLocationHelper
import com.obrovio.core.globals.Global
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.managers.LanguageManager
import com.obrovio.core.managers.NetworkManager
import com.obrovio.core.managers.ServiceManager
import com.obrovio.core.track.TrackEventsManager
import com.obrovio.utils.serializer.JsonHelper
import com.obrovio.core.util.DeviceUtil
import com.obrovio.data.services.sgf.DevConfig
import com.obrovio.data.services.sgf.PositionInfo
import com.obrovio.data.services.sgf.PositionInfoList
import com.obrovio.utils.DateTime
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class TrackingService : Service() {

    private val TAG = javaClass.simpleName
    /**
     * Batch size for both reading and deleting stored positions in sendTracePosition, so each send
     * covers up to 1000 rows.
     */
    private val MAX_NUMBER_POSITIONS = 1000
    /**
     * Limit compared with Location.accuracy, which is in metres: a fix with accuracy 150 is marked
     * positionOk, and one with 200 or more is not.
     */
    private val DESIRED_ACCURACY = 200

    /**
     * Set once in onCreate; onStartCommand and onDestroy both branch on it, so updates are removed
     * from the same source they were requested from.
     */
    private var mIsGoogleApiAvailable: Boolean = false
    private lateinit var mFusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mLocationCallback: LocationCallback
    private lateinit var mServiceHandler: Handler
    private lateinit var mTimer: Timer
    /**
     * Previous fix, used only to work out the distance in onLocationChanged's log line; it can
     * also be seeded by a last known location.
     */
    private var mLocation: Location? = null
    /**
     * When true, each new fix is checked against Global._NearbyPoints in reportNearbyPoints.
     */
    private var mWatchingNearbyPoints = false
    /**
     * Ids of watched points the position is currently inside and that have already been reported,
     * so each entry is reported once.
     */
    private val mNearbyPointsReported = HashSet<String>()

    // PGFleetPlugin's Start/StopWatchingNearbyPoints: the points are in Global._NearbyPoints
    private val mTrackingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra counts as false and stops watching; clearing the set
            // lets every point already inside be reported again on the next fix.
            mWatchingNearbyPoints = intent.getBooleanExtra("watchingNearbyPoints", false)
            mNearbyPointsReported.clear()
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        TODO("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        mIsGoogleApiAvailable = isGoogleApiAvailable(this)

        // Start Service
        if (Global._Config.getTrackingConfig().mode != DevConfig.DevConfigMode.None) {
            // Se crea el manejador de ubicacion
            if (mIsGoogleApiAvailable) {
                // traceFrequency is in seconds; for example, 30 becomes 30000 ms for the location
                // request.
                val tFrecuency = TimeUnit.SECONDS.toMillis(Global._Config.getTrackingConfig().traceFrequency.toLong())
                mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
                mFusedLocationProviderClient.flushLocations()

                // Se crea el listener de la ubicacion
                mLocationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult)  {
                        // lastLocation can be null, and onLocationChanged ignores a null fix.
                        onLocationChanged(locationResult.lastLocation)
                    }
                }

                // Se crea la peticion para obtener la ubicacion
                createLocationRequest(tFrecuency)

                // Se obtiene la ultima localizacion conocida
                getLastLocation()
            }

            // Creating mServiceHandler is what marks a full setup: onStartCommand and onDestroy
            // check whether it is initialized to tell this path from the mode-None path.
            val handlerThread = HandlerThread(TAG)
            handlerThread.start()
            mServiceHandler = Handler(handlerThread.looper)

            // Points restored with the app state are watched again
            mWatchingNearbyPoints = Global._NearbyPoints != null
            // Registered as not exported, so broadcasts from other apps are not delivered;
            // onDestroy unregisters it only on this full-setup path.
            ContextCompat.registerReceiver(this, mTrackingReceiver, IntentFilter("com.obrovio.action.TRACKING"), ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            // onStartCommand still runs after this call: it does nothing then.
            showTrackingNotification()
            // A service launched with startForegroundService must call startForeground soon after
            // it starts, even if it stops at once, so the notification is shown before stopSelf.
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // mServiceHandler is unset only when onCreate took the mode-None branch, so nothing is
        // scheduled or requested then.
        if (!::mServiceHandler.isInitialized) return START_NOT_STICKY
        // Se crea el timer y la tarea programada
        val tFrecuency = TimeUnit.SECONDS.toMillis(Global._Config.getTrackingConfig().sentFrequency.toLong())
        // A new Timer is created on every start command; the previous one is cancelled first, so
        // only the most recent one runs and is kept in mTimer for onDestroy to cancel.
        if (::mTimer.isInitialized) mTimer.cancel()
        // java.util.Timer runs all its tasks on one thread, so uploads from this timer never
        // overlap; with the scheduleAtFixedRate call below, a delay of 0 makes the first attempt
        // at once, and a sentFrequency of 60 gives a period of 60000 ms.
        mTimer = Timer("SendTracePosition")
        mTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                sendTracePosition()
            }
        }, 0, tFrecuency)

        // Se obtiene la geolocalizacion
        if (mIsGoogleApiAvailable) {
            // Updates are delivered on the looper of the thread running onStartCommand, which for
            // a service is the main thread.
            requestLocationUpdates()
        } else {
            // The interval is rebuilt from traceFrequency in seconds, just as the fused request is
            // built in onCreate.
            requestLocationUpdatesNoGoogle(TimeUnit.SECONDS.toMillis(Global._Config.getTrackingConfig().traceFrequency.toLong()))
        }

        // Called on every start command and posts the notification under the same id each time.
        showTrackingNotification()

        AMPLogManager.info("Tracking - onStarCommand 2")
        // If the process is killed, the system does not recreate the service; it runs again only
        // after another start call.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "Service destroyed")
        // Stopped in onCreate (mode None): nothing was set up
        if (!::mServiceHandler.isInitialized) return
        // Reached only after a full onCreate, which is the only path that registers the receiver.
        unregisterReceiver(mTrackingReceiver)
        // Passing true also removes the tracking notification.
        stopForeground(true)
        if (mIsGoogleApiAvailable) {
            removeLocationUpdates()
        } else {
            removeLocationUpdatesNoGoogle()
        }
        // Clears any work still queued on the handler thread, and ends that thread, before the timer
        // is cancelled.
        mServiceHandler.removeCallbacksAndMessages(null)
        mServiceHandler.looper.quitSafely()
        // Cancelling stops future runs; an upload already running on the timer thread is not
        // interrupted.
        if (::mTimer.isInitialized) mTimer.cancel()

        AMPLogManager.info("Tracking - onDestroy 2")
    }

    /**
     * This callback and the three below it only log; none of them changes tracking state.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        AMPLogManager.info("Tracking - onConfigurationChanged 2")
    }

    override fun onLowMemory() {
        AMPLogManager.info("Tracking - onLowMemory 2")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        AMPLogManager.info("Tracking - onTaskRemoved 2")
    }

    override fun onTrimMemory(level: Int) {
        AMPLogManager.info("Tracking - onTrimMemory 2")
    }

    //region Location Methods

    private fun isGoogleApiAvailable(context: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        // Any other result, such as missing, outdated or disabled Play services, sends tracking to
        // the LocationManager path.
        return googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    private fun createLocationRequest(pInterval: Long) {
        // Setting the fastest interval equal to the interval keeps fixes from arriving more often
        // than traceFrequency, even when other apps request faster updates.
        mLocationRequest = LocationRequest.create()
            .setInterval(pInterval)
            .setFastestInterval(pInterval)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }

    private fun getLastLocation() {
        // The task is asynchronous; its result only seeds mLocation for the distance log and is
        // not written to the database.
        mFusedLocationProviderClient.lastLocation
            .addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    mLocation = task.result
                    Log.i(TAG, "Last location: " + Date(mLocation!!.time))
                } else {
                    Log.w(TAG, "Failed to get location.")
                }
            })
    }

    private fun requestLocationUpdates() {
        // The same callback is passed every time, so removeLocationUpdates in onDestroy can remove
        // it.
        mFusedLocationProviderClient.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback,
            Looper.myLooper()
        )
    }

    private fun removeLocationUpdates() {
        mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback)
    }

    private fun requestLocationUpdatesNoGoogle(pInterval: Long) {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each available provider is registered with the same listener, so with both on, fixes
        // from both reach onLocationChanged; a minimum distance of 0f means updates are limited by
        // time only.
        if (GeoLocationHelper.checkIfNetworkLocationAvailable(applicationContext)) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                pInterval,
                0f,
                mLocationListener
            )
            mLocation =
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            AMPLogManager.info("$TAG - requestLocationUpdates - NETWORK_PROVIDER - OK")
        } else {
            AMPLogManager.info("$TAG - requestLocationUpdates - NETWORK_PROVIDER - KO")
        }

        if (GeoLocationHelper.checkIfGpsLocationAvailable(applicationContext)) {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                pInterval,
                0f,
                mLocationListener
            )
            // When both providers are available, the GPS last known location replaces the network
            // one; if it is null, mLocation becomes null.
            mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            AMPLogManager.info("$TAG - requestLocationUpdates - GPS_PROVIDER - OK")
        } else {
            AMPLogManager.info("$TAG - requestLocationUpdates - GPS_PROVIDER - KO")
        }
        AMPLogManager.info("$TAG - requestLocationUpdates")
    }

    /**
     * Removing the listener takes it off every provider it was registered with in
     * requestLocationUpdatesNoGoogle.
     */
    private fun removeLocationUpdatesNoGoogle() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(
            mLocationListener
        )
    }

    //endregion

    //region Location Listener

    private val mLocationListener =
        object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Log.i(TAG, "New location: " + Date(location.time))
                // The qualified call reaches the service's method; an unqualified call would
                // resolve to this listener's own onLocationChanged.
                this@TrackingService.onLocationChanged(location)
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                val msg = String.format(
                    Locale.ENGLISH,
                    "%s - onStatusChanged - provider: %s - status: %d",
                    TAG,
                    provider,
                    status
                )
                AMPLogManager.info(msg)
            }

            override fun onProviderEnabled(provider: String) {
                val msg = String.format(
                    Locale.ENGLISH,
                    "%s - onProviderEnabled - provider: %s",
                    TAG,
                    provider
                )
                AMPLogManager.info(msg)
            }

            override fun onProviderDisabled(provider: String) {
                val msg = String.format(
                    Locale.ENGLISH,
                    "%s - onProviderDisabled - provider: %s",
                    TAG,
                    provider
                )
                AMPLogManager.info(msg)
            }
        }

    //endregion

    //region Listener Methods

    private fun onLocationChanged(pLocation: Location?) {
        // A null fix, which is possible from a fused result, is dropped with no log.
        if (pLocation != null) {
            Log.i(TAG, "New location: " + Date(pLocation.time))
            // Each fix is inserted on its own new thread so the callback thread is not held by
            // database work; fixes close together may insert concurrently.
            Thread { savePositionInfo(pLocation) }.start()
            // The distance in metres from the previous fix must be taken before mLocation is
            // replaced; it is 0 on the first fix.
            val distance = if (mLocation != null) mLocation!!.distanceTo(pLocation) else 0f
            mLocation = pLocation
            TrackEventsManager.onPosition(this, pLocation)
            // Skipped while not watching, so the reported set only changes through the receiver
            // then.
            if (mWatchingNearbyPoints) reportNearbyPoints(pLocation)
            // The numbers use the device locale, so the decimal separator can vary in the log
            // text.
            val msg = java.lang.String.format(
                Locale.getDefault(),
                "Tracking - Position - Time: %s - Accuracy: %.2f - Distance: %.2f - Speed: %.2f",
                Date(pLocation.time),
                pLocation.accuracy,
                distance,
                pLocation.speed
            )
            AMPLogManager.info(msg)
        }
    }

    private fun savePositionInfo(pLocation: Location) {
        val databaseManager = Global.getDatabaseManager()
        // getPositionInfo returns null only for a null location, which onLocationChanged already
        // filters out.
        val positionInfo = getPositionInfo(pLocation)
        if (positionInfo != null) {
            databaseManager.insertPositionInfo(positionInfo)
            Log.i(
                TAG,
                "Guardado de la posición (" + positionInfo.yCoord + "," + positionInfo.xCoord + ")"
            )
        } else {
            AMPLogManager.warn("No ha sido posible obtener coordenadas GPS")
            Log.w(TAG, "No ha sido posible obtener coordenadas GPS")
        }
    }

    private fun getPositionInfo(pLocation: Location?): PositionInfo? {
        if (pLocation != null) {
            val positionInfo = PositionInfo()
            positionInfo.idDevice = DeviceUtil.getDeviceID(applicationContext)
            // X holds longitude, Y latitude and Z altitude, matching the order in
            // savePositionInfo's log line (Y, X).
            positionInfo.setXCoord(pLocation.longitude)
            positionInfo.setYCoord(pLocation.latitude)
            positionInfo.setZCoord(pLocation.altitude)
            positionInfo.setSpeed(pLocation.speed)
            positionInfo.isPositionOk = pLocation.accuracy < DESIRED_ACCURACY
            // The bearing in degrees is truncated, not rounded: 271.8 is stored as 271.
            positionInfo.setCourse(pLocation.bearing.toInt())
            positionInfo.datetimeGPS = DateTime.getAMPlusDateTime(Date(pLocation.time))
            // datetimeGPS is the fix time, and datetimeDevice is the time the record was built,
            // which comes later for a delayed or last known fix.
            positionInfo.datetimeDevice = DateTime.getAMPlusDateTime()
            return positionInfo
        }
        return null
    }

    //endregion

    private fun sendTracePosition(): Boolean {
        var positionInfoList: PositionInfoList?
        var devConfig: DevConfig
        // Returns false when a run is cut short by a null reply, an exception or mode None; it
        // returns true otherwise, including no network, no credentials or nothing to send. The
        // timer task ignores the result.
        if (NetworkManager.isNetworkAvailable(this)) {
            if (Global._Credentials != null) {
                val databaseManager = Global.getDatabaseManager()
                positionInfoList =
                    databaseManager.getPositionInfoList(MAX_NUMBER_POSITIONS)
                // Drains the table one batch at a time: 2500 stored rows go out as 1000, 1000 and
                // 500, with the rows read again after each delete.
                while (positionInfoList != null && positionInfoList.size() > 0) {
                    try {
                        // A null reply returns before the delete, so the same rows are sent again
                        // on the next timer run.
                        devConfig = ServiceManager.setTracePosition(positionInfoList) ?: return false
                        // The delete happens only after a reply; if it throws, the same catch ends
                        // the run.
                        databaseManager.deleteLastPositionInfo(MAX_NUMBER_POSITIONS)
                    } catch (e: java.lang.Exception) {
                        AMPLogManager.warn("Envío de trazas de posición: " + e.message)
                        Log.w(TAG, "Envío de trazas de posición: " + e.message)
                        return false
                    }
                    // Every reply replaces and saves the tracking config, so a new mode or
                    // frequency is stored even while more batches remain.
                    Global._Config.setTrackingConfig(devConfig)
                    Global.saveConfig(applicationContext)
                    // Mode None ends this run only; the timer and location updates keep running.
                    if (devConfig.mode == DevConfig.DevConfigMode.None) {
                        return false
                    }
                    positionInfoList =
                        databaseManager.getPositionInfoList(MAX_NUMBER_POSITIONS)
                }
            } else {
                AMPLogManager.warn("Faltan credenciales.")
                Log.i(TAG, "Faltan credenciales.")
            }
        } else {
            AMPLogManager.warn("Sin conexión.")
            Log.i(TAG, "Sin conexión.")
        }
        return true
    }

    /**
     * Tells the page (document event nearbyPoints, {points:[...]}) the watched points whose radius
     * (metres) the position has just entered; a point is told again only after it was left.
     */
    private fun reportNearbyPoints(pLocation: Location) {
        // With no watched points set, nothing is checked and the reported set is left as it is.
        val points = Global._NearbyPoints ?: return
        val entered = ArrayList<NearbyPoint>()
        // One-element output array reused for every point; distanceBetween writes the distance in
        // metres into index 0.
        val distance = FloatArray(1)
        for (point in points) {
            Location.distanceBetween(pLocation.latitude, pLocation.longitude, point.latitude, point.longitude, distance)
            // Being exactly on the radius counts as inside. With a radius of 50, fixes at 40 then
            // 45 m report once; at 60 then 30 m the point is reported again because leaving
            // removed its id.
            if (distance[0] <= point.radius) {
                if (mNearbyPointsReported.add(point.id)) entered.add(point)
            } else {
                mNearbyPointsReported.remove(point.id)
            }
        }
        if (entered.isNotEmpty()) {
            // All points entered on this fix are sent together in a single event.
            Global.executeJs(applicationContext, "cordova.fireDocumentEvent('nearbyPoints', {points:" + JsonHelper.toJson(entered) + "});")
        }
    }

    //region Show Notification

    private fun showTrackingNotification() {
        // CLEAR_TOP with SINGLE_TOP brings an existing activity to the front instead of starting a
        // new one.
        val notificationIntent = Intent(this, AmplusActivity::class.java)
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The immutable flag is required for pending intents when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // "Tracking" is the notification channel id used on Android O and later.
        val notifyBuilder = NotificationCompat.Builder(this, "Tracking")
            .setSmallIcon(R.drawable.ic_stat_notify_tracking)
            .setContentTitle(LanguageManager.getText("TrackingStatusbarTitle"))
            .setContentText(LanguageManager.getText("TrackingStatusbarMessage"))
            .setContentIntent(pendingIntent)
            .setColor(resources.getColor(R.color.notification_tracking))

        //Start the service in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q, the location service type is passed along with the notification.
            startForeground(
                100,
                notifyBuilder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(100, notifyBuilder.build())
        }
    }

    //endregion

    companion object {
        @JvmStatic
        fun start(pContext: Context) {
            // On Android O and later this obliges the service to call startForeground soon, and
            // both branches of onCreate reach showTrackingNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pContext.startForegroundService(Intent(pContext, TrackingService::class.java))
            } else {
                pContext.startService(Intent(pContext, TrackingService::class.java))
            }
        }

        @JvmStatic
        fun stop(pContext: Context) {
            // Stopping the service leads to onDestroy, which removes updates, the timer and the
            // receiver when they were set up.
            pContext.stopService(Intent(pContext, TrackingService::class.java))
        }
    }
}
