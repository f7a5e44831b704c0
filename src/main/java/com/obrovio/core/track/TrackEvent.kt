package com.obrovio.core.track

import com.obrovio.utils.serializer.JsonHelper
import com.google.gson.internal.LinkedTreeMap

import java.lang.reflect.Type

/**
 * Configuracion de un evento para la ejecucion de acciones especificas.
 */
class TrackEvent(val code: String,
				 val id: String,
				 val params: Any,
				 val actions: Array<TrackAction>?){

	//region Properties

	/**
	 * Indicar si el evento se a disparado.
	 */
	var fired: Boolean = false

	//endregion

	//region Public methods

	/**
	 * Forma de convertir los parametros a un tipo de dato especifico.
	 * @param type Tipo del objeto a devolver.
	 * @return Parametro convertido.
	 */
	fun getParams(type: Type): Any{
		// Round-trips the Gson map through JSON to build the requested type; non-LinkedTreeMap
		// params throw ClassCastException.
		return JsonHelper.fromJson(JsonHelper.toJson(params as LinkedTreeMap<*,*>), type)
	}

	/**
	 * Agregar o modificar un parametro a partir de la clave.
	 * @param key Nombre del campo a modificar.
	 * @param value Valor del campo a modificar.
	 */
	fun addOrReplaceParam(key: String, value: Any){
		(params as LinkedTreeMap<String,Any>)[key] = value
	}

	//endregion

}
