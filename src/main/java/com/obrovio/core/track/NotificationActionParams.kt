package com.obrovio.core.track

/**
 * Parametros del evento Notification.
 */
class NotificationActionParams(
		val title: String,
		val message: String,
		val inForeground: Boolean = false)
