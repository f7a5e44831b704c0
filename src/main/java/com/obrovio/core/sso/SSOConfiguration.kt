package com.obrovio.core.sso

import android.content.Context

import com.obrovio.core.managers.AppSettingsManager

/**
 * Single process-wide holder; isSsoSupported needs both the isSso app setting and a non-null
 * ssoInstance.
 */
object SSOConfiguration {

	/**
	 * Verifica si el SSO esta soportado y configurado para utilizar.
	 * @return true si se puede utilizar, falso en cualquier otro caso.
	 */
	fun isSsoSupported(context: Context): Boolean{
		// Settings are read on every call, so toggling isSso takes effect without resetting
		// ssoInstance.
		return AppSettingsManager.getInstance(context).settings.isSso && ssoInstance != null
	}

	/**
	 * Proveedor de informacion relacionada al SSO.
	 * Configurar esta propiedad para habilitar el SSO.
	 */
	var ssoInstance: SSOInstance? = null

}
