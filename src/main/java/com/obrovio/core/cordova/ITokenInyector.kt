/*
 * Contract for supplying a possibly null token and triggering its renewal.
 */
package com.obrovio.core.cordova

interface ITokenInyector {
    fun getToken(): String?
    fun renewToken()
}
