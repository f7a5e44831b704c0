package com.obrovio.core.sso

import android.app.Activity

import com.obrovio.core.managers.ServiceManager
import com.obrovio.data.services.token.Credentials
import com.obrovio.data.services.token.SecurityToken

/**
 * Implementations supply tokens and credentials per client name and are activated by assigning
 * them to SSOConfiguration.ssoInstance.
 */
abstract class SSOInstance {

	/**
	 * Obtener el token del SSO.
	 * Si ocurre algun error se puede devolver un token con error para que se renueve automaticamente.
	 * @param client Nombre del cliente SSO.
	 * @return Token de seguridad
	 */
	abstract fun getToken(client: String): SecurityToken

	/**
	 * Renovar el token del SSO..
	 * Solamente devolver el token si este es valido, si se devuelve nulo, o se devuelve el token actual se mostrara un mensaje de error.
	 * @return Token de seguridad
	 */
	abstract fun renewToken(): SecurityToken

	/**
	 * Obtener las credenciales a utilizar para obtener el token.
	 * En caso de ser nulas o vacias no se cargara ningun servicio de manera satisfactoria.
	 * Se usara al iniciar el servicio o el usuario solicite renovar el token.
	 * @return Credenciales
	 */
	abstract fun getCredentials(client: String): Credentials?

	/**
	 * Configurar para obtener cambios sobre el token.
	 * @return Escuchador de eventos del token.
	 */
	abstract fun getTokenListener(activity: Activity): ServiceManager.TokenListener?

}
