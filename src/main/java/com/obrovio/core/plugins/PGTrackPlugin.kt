/*
 * Exposes track-event registration to the Cordova JavaScript side: "RegisterEvent" and
 * "UnregisterEvent" are handled here, and every other action goes to BasePlugin. Each handled
 * action runs on Cordova's thread pool. It parses the first argument as a JSON TrackEvent and
 * passes it to TrackEventsManager, then answers the callback with success, an
 * insufficient-parameters reply or an error.
 */
package com.obrovio.core.plugins

import android.util.Log

import com.obrovio.core.track.TrackEvent
import com.obrovio.core.track.TrackEventsManager
import com.obrovio.utils.serializer.JsonHelper

import org.apache.cordova.CallbackContext
import org.json.JSONArray

class PGTrackPlugin : BasePlugin() {

    override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext?): Boolean {
        action?.also {
            Log.d("Plugin", it)

            when (it) {
                "RegisterEvent" -> {
                    registerEvent(it, args, callbackContext)
                    // Returning true at once tells Cordova the action is handled, even though the
                    // callback is answered later from the pool thread.
                    return true
                }

                "UnregisterEvent" -> {
                    unregisterEvent(it, args, callbackContext)
                    return true
                }

                else -> {}
            }
        }

        // A null action or an unknown action name reaches this line.
        return super.execute(action, args, callbackContext)
    }

    // Registrando TrackEvent
    // args[0] => Parâmetros do TrackEvent formato json
    private fun registerEvent(action: String, args: JSONArray?, callbackContext: CallbackContext?) {
        // The work runs off the calling thread, so the callback is completed from a pool thread.
        cordova.threadPool.execute {
            try {
                if (args != null && args.length() > 0) {
                    // A malformed JSON string, a missing index or a failed cast throws here and is
                    // reported through error with the action name.
                    val event = JsonHelper.fromJson(args.getString(0), TrackEvent::class.java) as TrackEvent
                    registerEvent(event, callbackContext)
                } else {
                    // This branch covers a null or empty args array; parsing is never attempted.
                    sendInsuficientParams(callbackContext)
                }
            } catch (e: Exception) {
                error(callbackContext, action, e)
            }
        }
    }

    private fun registerEvent(
        event: TrackEvent,
        callbackContext: CallbackContext?
    ) {
        TrackEventsManager.registerEvent(event)

        // Success is sent only after the manager call returns; an exception from the manager
        // reaches the caller's catch instead.
        callbackContext?.success()
    }

    // Desregistrando TrackEvent
    // args[0] => Parâmetros do TrackEvent formato json
    private fun unregisterEvent(
        action: String,
        args: JSONArray?,
        callbackContext: CallbackContext?
    ) {
        cordova.threadPool.execute {
            try {
                if (args != null && args.length() > 0) {
                    val event = JsonHelper.fromJson(args.getString(0), TrackEvent::class.java) as TrackEvent
                    unregisterEvent(event, callbackContext)
                } else {
                    sendInsuficientParams(callbackContext)
                }
            } catch (e: Exception) {
                error(callbackContext, action, e)
            }
        }
    }

    private fun unregisterEvent(
        event: TrackEvent,
        callbackContext: CallbackContext?
    ) {
        TrackEventsManager.unregisterEvent(event)

        callbackContext?.success()
    }
}
