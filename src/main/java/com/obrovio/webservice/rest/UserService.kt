/*
 * Wraps three user account endpoints: reading a user's configuration, asking for a password reset,
 * and changing a password. Each method creates the Retrofit interface through getService, executes
 * its call synchronously, and throws getException's result when the status is not 2xx. Only the
 * configuration call needs a SecurityToken.
 */
package com.obrovio.webservice.rest

import com.obrovio.data.services.token.SecurityToken
import com.obrovio.webservice.RestService
import com.obrovio.webservice.responses.UserConfigResponse
import com.obrovio.webservice.rest.request.RenewPasswordRequest
import com.obrovio.webservice.rest.request.ResetPasswordRequest
import java.io.IOException
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

class UserService(url: String): RestService(url) {
    interface IUser {
        /**
         * Both password calls declare Void bodies, so only the HTTP status decides the outcome.
         */
        @POST("v1/users/password_reset")
        fun resetPassword(@Body request: ResetPasswordRequest): Call<Void>

        /**
         * Client and user go in path segments, and the old and new passwords go in the JSON body.
         */
        @POST("v1/clients/{client}/users/{user}/password")
        fun renewPassword(
            @Path("client") client: String,
            @Path("user") user: String,
            @Body request: RenewPasswordRequest
        ): Call<Void>

        @GET("v1/login/config/user")
        fun getUserConfig(@Header("Authorization") token: String): Call<UserConfigResponse>

    }

    /**
     * Returns null when a successful reply has no body.
     */
    @Throws(RestException::class, IOException::class)
    fun getUserConfig(token: SecurityToken): UserConfigResponse? {
        val user = getService(IUser::class.java) as IUser

        val response = user.getUserConfig(token.getToken()).execute()
        if (response.isSuccessful) {
            return response.body()
        } else {
            throw getException(response)
        }
    }

    /**
     * Returns nothing on success, so callers learn of failure only through the thrown exception.
     */
    @Throws(RestException::class, IOException::class)
    fun resetPassword(request: ResetPasswordRequest) {
        val service = getService(IUser::class.java) as IUser

        val response = service.resetPassword(request).execute()
        if (!response.isSuccessful) {
            throw getException(response)
        }
    }

    /**
     * Failure handling matches resetPassword: any non-2xx status throws getException's result.
     */
    @Throws(IOException::class)
    fun renewPassword(client: String, user: String, request: RenewPasswordRequest) {
        val service = getService(IUser::class.java) as IUser

        val response = service.renewPassword(client, user, request).execute()
        if (!response.isSuccessful) {
            throw getException(response)
        }
    }
}
