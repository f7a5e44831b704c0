/*
 * Lets WebView JavaScript record payloads that Kotlin code later reads back by method and URL.
 */
package com.obrovio.core.cordova

import android.webkit.JavascriptInterface

class PayloadRecorder {
    private val payloadMap: MutableMap<String, String> = mutableMapOf()

    @JavascriptInterface
    fun recordPayload(method: String, url: String, payload: String) {
        // A later recording for the same key replaces the earlier payload.
        payloadMap["$method-$url"] = payload;
    }

    fun getPayload(method: String, url: String): String? {
        return payloadMap["$method-$url"]
    }
}
