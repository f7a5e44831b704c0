package com.obrovio.core.track

/**
 * Codes equal the enum names; StopTimeExceeded gets its start param set by TrackEventsManager on
 * registration.
 */
enum class TrackEventType(val code: String){
	/**
	 * Evento que indica que se supero un tiempo de espera, parametros: time, start
	 */
	StopTimeExceeded("StopTimeExceeded"),
	/**
	 * Evento que indica que se libero el tiempo de espera, parametros: ninguno
	 */
	StopTimeReleased("StopTimeReleased"),
	/**
	 * Evento que indica que el estado de la ubicacion se a modificado, parametros: newState
	 */
	LocationStateChanged("LocationStateChanged"),
	/**
	 * Evento que indica que el estado de la ubicacion se a activado, parametros: ninguno
	 */
	LocationStateEnabled("LocationStateEnabled"),
	/**
	 * Evento que indica que el estado de la ubicacion se a desactivado, parametros: ninguno
	 */
	LocationStateDisabled("LocationStateDisabled")
}
