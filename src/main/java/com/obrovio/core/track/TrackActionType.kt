package com.obrovio.core.track

/**
 * Each code string matches the enum name and is what TrackAction.code is compared against.
 */
enum class TrackActionType(val code: String){
	/**
	 * Evento que fuerza a la escucha a cada ubicacion registrada, parametros: bool forceListening
	 */
	Listener("Listener"),
	/**
	 * Evento para mostrar una notificacion sobre una serie de parametros, parametros: string title, string message
	 */
	Notification("Notification")
}
