package com.obrovio.core.track

import com.obrovio.utils.serializer.JsonHelper
import com.google.gson.internal.LinkedTreeMap

import java.lang.reflect.Type

/**
 * Configuracion de una accion disparada a traves de un evento.
 */
class TrackAction(
		val code: String,
		val params: Any){

	//region Public methods

	/**
	 * Forma de convertir los parametros a un tipo de dato especifico.
	 * @param type Tipo del objeto a devolver.
	 * @return Parametro convertido.
	 */
	fun getParams(type: Type): Any{
		// Params are cast to LinkedTreeMap, so this only works when they came from Gson
		// deserialization; any other object throws ClassCastException.
		return JsonHelper.fromJson(JsonHelper.toJson(params as LinkedTreeMap<*,*>), type)
	}

	//endregion

}
