package com.obrovio.core.track

object TrackEventsManager {

	//region Properties

	private val events: MutableList<TrackEvent> = mutableListOf()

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

	//endregion

	//region Private methods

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
