/*
 * Delivers a single device orientation reading in degrees. getOrientationDegrees registers this
 * singleton for accelerometer and magnetometer updates, and onSensorChanged keeps the latest
 * vector of each sensor in shared arrays. Once the two readings yield a rotation matrix, it
 * converts azimuth, pitch and roll to degrees, hands them to the stored listener and unregisters
 * from both sensors. The readings and the listener live in the object, so they persist across
 * calls.
 */
package com.obrovio.camera.photo.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

object OrientationSensorHelper : SensorEventListener {
    private var listener: DegreesListener? = null
    private var sensorManager: SensorManager? = null
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)

    fun interface DegreesListener {
        fun onGetOrientationDegrees(degrees: FloatArray)
    }

    fun getOrientationDegrees(context: Context, listener: DegreesListener) {
        val sensorService = context.applicationContext
            .getSystemService(Context.SENSOR_SERVICE)

        // If there is no service, or it is not a SensorManager, the listener gets a fixed fallback
        // array at once and no sensors are registered.
        val sm = sensorService as? SensorManager
        if (sm == null) {
            // fallback: orientación por defecto si no hay SensorManager
            Log.e("CameraDebugG", "No pude obtener SensorManager, abortando orientación")
            listener.onGetOrientationDegrees(floatArrayOf(0f, 90f, 0f))
            return
        }
        sensorManager = sm

        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?.also { acc ->
                sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI)
            }

        sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            ?.also { mag ->
                sm.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI)
            }

        this.listener = listener
        Log.d("CameraDebugG", "🔌 Sensores registrados para orientación")
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // The newest values overwrite the stored reading for this sensor, and any other sensor
            // type returns without computing anything.
            Sensor.TYPE_ACCELEROMETER -> event.values.copyInto(accelerometerReading)
            Sensor.TYPE_MAGNETIC_FIELD -> event.values.copyInto(magnetometerReading)
            else -> return
        }

        val rotationMatrix = FloatArray(9)
        if (SensorManager.getRotationMatrix(
                rotationMatrix, null,
                accelerometerReading, magnetometerReading
            )
        ) {
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)
            val degrees = FloatArray(3).apply {
                // Radians become degrees, so a pitch of -π/2 is reported as -90.
                for (i in 0..2) this[i] = Math.toDegrees(orientation[i].toDouble()).toFloat()
            }
            Log.d("CameraDebugG", "✅ onGetOrientationDegrees: [azimuth=${degrees[0]}, pitch=${degrees[1]}, roll=${degrees[2]}]")
            listener?.onGetOrientationDegrees(degrees)
            // Unregistering after the first result makes each call report only once, and a new
            // call registers the sensors again.
            sensorManager?.unregisterListener(this)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
