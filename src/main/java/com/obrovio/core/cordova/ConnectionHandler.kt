/*
 * Replays an HTTP request through HttpURLConnection with a token header added, and reads the whole
 * response into memory. Only one connection is held at a time: getInputStream closes any previous
 * one and opens a new one. That connection stays open afterwards, so getResponseCode,
 * getResponseMessage and getResponseHeaders can read its status and headers. Callers should call
 * disconnect when they are done; after that those getters return 0, an empty string and an empty
 * map.
 */
package com.obrovio.core.cordova

import org.apache.commons.io.IOUtils
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class ConnectionHandler(private val tokenInyector: ITokenInyector, private val tokenHeader: String) {

    private val DEFAULT_TOKEN_HEADER = "obrovio-token"
    /**
     * Set by getInputStream and cleared by disconnect; null means no request has been made yet or
     * the last one was released.
     */
    private var urlConnection: HttpURLConnection? = null

    fun getInputStream(url: String, method: String, headers: Map<String, String>, payload: String? = null): InputStream? {
        disconnect()
        urlConnection = URL(url).openConnection() as HttpURLConnection
        if (urlConnection != null) {
            urlConnection?.requestMethod = method

            for (key in headers.keys) {
                urlConnection?.setRequestProperty(key, headers[key])
            }

            // This is set after the caller's headers, so a caller header with the same name is
            // replaced by the token.
            urlConnection?.setRequestProperty(getTokenHeader(), tokenInyector.getToken())

            // Only a non-empty payload turns on output mode; a null or empty payload sends no
            // body.
            if (!payload.isNullOrEmpty()) {
                urlConnection!!.doOutput = true

                // set up a buffered stream to write the post data
                val wr = BufferedOutputStream(urlConnection!!.outputStream)
                wr.write(payload.toByteArray())
                wr.flush()
                wr.close()
            }

            // buffer the whole response so the connection can be released; an error status keeps its body
            val connection = urlConnection!!
            val bytes: ByteArray = IOUtils.toByteArray(if (connection.responseCode < 400) connection.inputStream else connection.errorStream ?: ByteArrayInputStream(ByteArray(0)))
            return ByteArrayInputStream(bytes)
        }
        return null
    }

    fun getResponseCode(): Int {
        if (urlConnection != null) {
            return urlConnection!!.responseCode
        }
        return 0
    }

    fun getResponseMessage(): String {
        if (urlConnection != null) {
            val message = urlConnection!!.responseMessage
            if (message != null) {
                return message
            }
        }
        return ""
    }

    fun getResponseHeaders(): Map<String, List<String>> {
        if (urlConnection != null) {
            val headers = urlConnection!!.headerFields
            if (headers != null) {
                return headers
            }
        }
        return emptyMap()
    }

    fun disconnect() {
        if (urlConnection != null) {
            urlConnection!!.disconnect()
        }
        urlConnection = null;
    }

    fun getTokenHeader(): String {
        // An empty header name falls back to obrovio-token.
        return tokenHeader.ifEmpty { DEFAULT_TOKEN_HEADER }
    }
}
