package com.obrovio.core.track

/**
 * Parametros del evento StopTimeExceededEvent.
 */
class StopTimeExceededEventParams(
		val time: Long,
		val start: Long)
