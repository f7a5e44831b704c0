/*
 * Looks up client records by code and fetches a client's configuration over REST. Each method
 * builds the Retrofit interface through getService, runs the call synchronously on the caller's
 * thread, and throws whatever getException builds for a non-2xx response.
 */
package com.obrovio.webservice.rest

import com.obrovio.webservice.RestService
import com.obrovio.webservice.responses.ClientConfigResponse
import com.obrovio.webservice.responses.ClientDataResponse
import java.io.IOException
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

class ClientService(url: String): RestService(url) {

    interface IClient {
        /**
         * The code fills the path segment, so lookup is a plain GET with no auth header.
         */
        @GET("v1/login/code/{code}")
        fun getClientsByCode(@Path("code") code: String): Call<Array<ClientDataResponse>>

        @GET("v1/login/config/{client}")
        fun getConfigByClient(@Path("client") nick: String) : Call<ClientConfigResponse?>
    }

    /**
     * On success the body is cast to a non-null array, so a successful reply with no body throws
     * instead of returning null.
     */
    @Throws(RestException::class, IOException::class)
    fun getClientsByCode(code: String): Array<ClientDataResponse> {
        val service = getService(IClient::class.java) as IClient
        val response = service.getClientsByCode(code).execute()

        if(response.isSuccessful) {
            return response.body() as Array<ClientDataResponse>
        } else {
            throw getException(response)
        }
    }

    /**
     * Unlike getClientsByCode, this returns null when a successful reply has no body.
     */
    @Throws(RestException::class, IOException::class)
    fun getConfigByClient(client: String): ClientConfigResponse? {
        val service = getService(IClient::class.java) as IClient
        val response = service.getConfigByClient(client).execute()

        if(response.isSuccessful) {
            return response.body()
        } else {
            throw getException(response)
        }
    }

}
