/*
 * Intercepts WebView requests whose URL matches a pattern and performs them natively through
 * ConnectionHandler, so each carries the token from ITokenInyector and the body stored by
 * PayloadRecorder. The response body is parsed as ApiResponse; a missing-token or invalid-token
 * error renews the token and repeats the request once. The final body, status, reason and headers
 * are wrapped in a WebResourceResponse for the page, and any exception becomes a 502 response.
 * Requests that don't match get Cordova's default handling.
 */
package com.obrovio.core.cordova

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.obrovio.utils.Regex
import com.obrovio.utils.serializer.JsonHelper
import org.apache.commons.io.IOUtils
import org.apache.cordova.engine.SystemWebViewClient
import org.apache.cordova.engine.SystemWebViewEngine
import java.io.InputStream

class MySystemWebViewClient(
    parentEngine: SystemWebViewEngine?,
    private val payloadRecorder: PayloadRecorder,
    private val tokenInyector: ITokenInyector,
    var tokenHeader: String = "obrovio-token",
    var matchUrls: Array<String> = arrayOf()
) : SystemWebViewClient(parentEngine) {

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // This default result is kept for unmatched URLs and for a null request.
        var myResponse = super.shouldInterceptRequest(view, request)
        if (request?.url != null) {
            val url = request.url.toString()
            if (isUrlMatched(url, matchUrls)) {
                val method = request.method
                val requestHeaders = request.requestHeaders

                var myInputStream: InputStream?
                val payload = payloadRecorder.getPayload(request.method, url)
                try {

                    val handler = ConnectionHandler(tokenInyector, tokenHeader)
                    val body = IOUtils.toString(handler.getInputStream(url, method, requestHeaders, payload), "UTF-8")

                    try{
                        val apiResponse: ApiResponse = JsonHelper.fromJson(body, ApiResponse::class.java) as ApiResponse
                        if (apiResponse.eReturn != null) {
                            val errorCode = apiResponse.eReturn.error
                            // Token missing or invalid: renew it and repeat the request
                            if ( errorCode == ApiResponse.MISSING_TOKEN || errorCode == ApiResponse.INVALID_TOKEN){
                                tokenInyector.renewToken()
                                // The second call closes the first connection, so the status and
                                // headers read below belong to the retried request; its stream is
                                // passed on without being parsed again.
                                myInputStream = handler.getInputStream(url, method, requestHeaders, payload)
                            } else{
                                myInputStream = IOUtils.toInputStream(body, "UTF-8")
                            }
                        } else {
                            myInputStream = IOUtils.toInputStream(body, "UTF-8")
                        }
                    }catch (e: Exception){
                        // A body that cannot be parsed as ApiResponse JSON is passed to the page
                        // unchanged.
                        myInputStream = IOUtils.toInputStream(body, "UTF-8")
                    }

                    val encoding = "UTF-8"
                    val mimeType = "application/json"
                    val statusCode = handler.getResponseCode()
                    val reasonPhrase = handler.getResponseMessage()
                    val responseHeaders: MutableMap<String, String> = LinkedHashMap()
                    val headers = handler.getResponseHeaders()
                    for (key in headers.keys) {
                        // HttpURLConnection lists the status line under a null key, which is
                        // skipped; repeated headers are joined, so two Set-Cookie values become
                        // one comma-separated entry.
                        if (key.isNullOrEmpty()) continue
                        val values = headers[key]
                        if (values != null && values.isNotEmpty()) {
                            responseHeaders[key] = values.joinToString(", ")
                        }
                    }

                    // The MIME type is always application/json, whatever Content-Type the server
                    // sent.
                    myResponse = WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, myInputStream)

                    try {
                        handler.disconnect()
                    } catch (_: Exception) {
                    }

                } catch (e: Exception) {
                    // the server could not be reached: the page gets the failure, not a request without token or payload
                    myResponse = WebResourceResponse("text/plain", "UTF-8", 502, "Bad Gateway", emptyMap(), IOUtils.toInputStream(e.toString(), "UTF-8"))
                }
            }
        }
        return myResponse

    }

    private fun isUrlMatched(url: String, urls: Array<String>): Boolean {
        if (urls.isEmpty()) {
            // With no patterns configured, the built-in pattern for apps api v1 paths is used.
            return Regex.validate("\\/apps\\/[a-z]+\\/api\\/v1\\/.*", url)
        } else {
            for (matchUrl in urls) {
                if (Regex.validate(matchUrl, url)) {
                    return true
                }
            }
        }
        return false
    }
}
