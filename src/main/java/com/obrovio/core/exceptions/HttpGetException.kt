/*
 * An IOException that carries an HTTP response code and message, with its text formatted as "code
 * - message".
 */
package com.obrovio.core.exceptions

import java.io.IOException

class HttpGetException(val responseCode: Int, val responseMessage: String):
    IOException("${responseCode.toString()} - ${responseMessage}"){
}
