package com.obrovio.core.track

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.obrovio.core.R
import com.obrovio.core.activities.AmplusActivity
import com.obrovio.core.globals.Global

object TrackEventsManager {

	/**
	 * A position farther than this (metres) from where the device stopped means it moved.
	 */
	const val STOP_RADIUS = 50f

	//region Properties

	private val events: MutableList<TrackEvent> = mutableListOf()

	/**
	 * Where the device has stood since its last move; null before the first position.
	 */
	private var stopLocation: Location? = null

	//endregion

	//region Public methods

	/**
	 * Registrar evento.
	 */
	fun registerEvent(event: TrackEvent){
		// Verificar si existe para removerlo
		if(existEvent(event))
			// Events are unique by code plus id, so re-registering replaces the earlier entry and
			// resets its fired state.
			removeEvent(event)

		// Modificar parametros si aplica
		when(event.code){
			// Establecer hora inicial de la verificacion del tiempo como la actual
			TrackEventType.StopTimeExceeded.code -> event.addOrReplaceParam("start", System.currentTimeMillis())
		}

		// The start time is written into params before storing, so a StopTimeExceeded event always
		// carries its registration time.
		events.add(event)
	}

	/**
	 * Remover evento.
	 */
	fun unregisterEvent(event: TrackEvent){
		// Removal matches code and id, not instance identity, so any event with the same pair
		// unregisters the stored one.
		removeEvent(event)
	}

	/**
	 * Verificar si existe algun evento con especifico codigo.
	 * @param code Codigo de evento.
	 * @return Indica si existe el evento por su codigo.
	 */
	fun hasEvent(code: String): Boolean{
		// Matches by code only, regardless of id or fired state.
		return events.any { it.code == code }
	}

	/**
	 * Obtener todos los eventos especificados.
	 * @param type Tipo de evento.
	 * @param fired Indicar si se obtienen los ya disparados, esperando a que se acepten o no importa si se disparon.
	 * @return Lista de eventos especificados por parametros.
	 */
	fun getEvents(type: TrackEventType, fired: Boolean? = null): List<TrackEvent>{
		// With fired null every event of the type is returned; otherwise only those whose fired
		// flag equals it.
		return getEvents(type.code, fired)
	}

	/**
	 * Applies a position of the tracking service to the stop-time events. A move (farther than
	 * STOP_RADIUS from where the device stopped) restarts every StopTimeExceeded event's time, and
	 * those that had fired are released (the StopTimeReleased events run their actions). While the
	 * device stands still, each StopTimeExceeded event whose time (ms) has passed since its start
	 * fires once and runs its actions.
	 */
	fun onPosition(context: Context, location: Location){
		val now = System.currentTimeMillis()
		val stop = stopLocation
		if(stop == null || stop.distanceTo(location) > STOP_RADIUS){
			stopLocation = location
			if(stop == null)
				return
			var released = false
			for(event in getEvents(TrackEventType.StopTimeExceeded)){
				released = released || event.fired
				event.fired = false
				event.addOrReplaceParam("start", now)
			}
			if(released)
				getEvents(TrackEventType.StopTimeReleased).forEach { runActions(context, it) }
		} else {
			for(event in getEvents(TrackEventType.StopTimeExceeded, false)){
				val params = event.getParams(StopTimeExceededEventParams::class.java) as StopTimeExceededEventParams
				if(now - params.start >= params.time){
					event.fired = true
					runActions(context, event)
				}
			}
		}
	}

	//endregion

	//region Private methods

	/**
	 * Notification actions show their title and message, in the foreground only when asked
	 * (inForeground); Listener actions need nothing here: positions are always checked.
	 */
	private fun runActions(context: Context, event: TrackEvent){
		for(action in event.actions ?: emptyArray()){
			if(action.code == TrackActionType.Notification.code){
				val params = action.getParams(NotificationActionParams::class.java) as NotificationActionParams
				if(params.inForeground || Global.isActivityPaused())
					showNotification(context, event, params)
			}
		}
	}

	private fun showNotification(context: Context, event: TrackEvent, params: NotificationActionParams){
		val pendingIntent = PendingIntent.getActivity(context, 0, Intent(context, AmplusActivity::class.java),
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
		val notification = NotificationCompat.Builder(context, "Messaging_")
				.setSmallIcon(R.drawable.ic_stat_notify_tracking)
				.setContentTitle(params.title)
				.setContentText(params.message)
				.setContentIntent(pendingIntent)
				.setColor(context.resources.getColor(R.color.notification_tracking))
				.setAutoCancel(true)
				.build()
		// One notification per event: a later firing replaces it
		NotificationManagerCompat.from(context).notify((event.code + event.id).hashCode(), notification)
	}

	/**
	 * Obtener todos los eventos especificados.
	 * @param code Codigo de evento.
	 * @param fired Indicar si se obtienen los ya disparados, esperando a que se acepten o no importa si se disparon.
	 * @return Lista de eventos especificados por parametros.
	 */
	private fun getEvents(code: String, fired: Boolean? = null): List<TrackEvent>{
		// Returns a new filtered list, so callers may iterate it while events are registered or
		// removed.
		return when (fired) {
			null -> events.filter { it.code == code }
			else -> events.filter { it.code == code && it.fired == fired }
		}
	}

	/**
	 * Verificar si ya existe el evento en base a su codigo e identificador.
	 * @param event Evento a verificar.
	 * @return Indica si existe el evento.
	 */
	private fun existEvent(event: TrackEvent): Boolean{
		// Identity is the code and id pair; params and actions are ignored.
		return events.any { it.code == event.code && it.id == event.id }
	}

	/**
	 * Remover del listado de eventos por medio de su codigo e identificador.
	 * @param event Evento a verificar.
	 */
	private fun removeEvent(event: TrackEvent){
		// Removes every entry with the same code and id, though registerEvent keeps at most one.
		events.removeAll { it.code == event.code && it.id == event.id }
	}

	//endregion

}
