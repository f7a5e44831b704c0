/*
 * Receives geofencing intents from Play services and re-broadcasts the enter and exit transitions
 * inside the app through LocalBroadcastManager. onReceive drops error events and events without
 * triggering geofences. The first sendGeofenceTransition maps the transition code to one of the
 * two action strings. The second builds the intent with the geofence list as a serializable extra
 * and sends it locally. Any other transition code is ignored.
 */
package com.obrovio.core.plugins.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

import java.io.Serializable

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or one GeofencingEvent cannot read, throws here because of the non-null
        // assertions.
        val geofencingEvent = GeofencingEvent.fromIntent(intent!!)!!

        if (!geofencingEvent.hasError()) {
            val transition = geofencingEvent.geofenceTransition
            val geofenceList = geofencingEvent.triggeringGeofences

            geofenceList?.also {
                sendGeofenceTransition(
                    context = context,
                    transition = transition,
                    geofenceList = it
                )
            }
        }
    }

    private fun sendGeofenceTransition(
        context: Context,
        transition: Int,
        geofenceList: List<Geofence>
    ) {
        when (transition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                sendGeofenceTransition(
                    context = context,
                    action = ACTION_TRANSITION_ENTER,
                    geofenceList = geofenceList
                )
            }

            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                sendGeofenceTransition(
                    context = context,
                    action = ACTION_TRANSITION_EXIT,
                    geofenceList = geofenceList
                )
            }

            else -> {

            }
        }
    }

    private fun sendGeofenceTransition(
        context: Context,
        action: String,
        geofenceList: List<Geofence>
    ) {
        Intent(action).run {
            // If the list's runtime class is not Serializable, this cast throws
            // ClassCastException.
            putExtra(
                EXTRA_GEOFENCE_LIST,
                geofenceList as Serializable
            )

            // Only receivers registered with LocalBroadcastManager in this process get this
            // intent.
            LocalBroadcastManager.getInstance(context).sendBroadcast(this)
        }
    }

    /**
     * Listeners filter on these action strings and read the list under EXTRA_GEOFENCE_LIST.
     */
    companion object {
        const val ACTION_TRANSITION_ENTER = "transition_enter"
        const val ACTION_TRANSITION_EXIT = "transition_exit"
        const val EXTRA_GEOFENCE_LIST = "geofence_list"
    }
}
