/*
 * Uploads a data file, then queries that upload's processing status and its entity result through
 * three authenticated endpoints. Every method gets the Retrofit interface from getService and puts
 * the string from SecurityToken.getToken into the Authorization header. It executes the call
 * synchronously, then returns the body or throws what getException builds from the failed
 * response. The status and result calls take an id string for an upload.
 */
package com.obrovio.webservice.rest

import com.obrovio.data.services.token.SecurityToken
import com.obrovio.webservice.RestService
import com.obrovio.webservice.responses.EntityDataResponse
import com.obrovio.webservice.responses.UploadDataResponse
import com.obrovio.webservice.responses.UploadStatusResponse
import java.io.IOException
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

class UploadService(url: String): RestService(url) {

    interface IUpload {

        /**
         * The file name travels in a separate FileName header, while the RequestBody carries the
         * content exactly as the caller built it.
         */
        @POST("v1/entities/datafile")
        fun uploadFile(@Header("Authorization") token: String, @Header("FileName") fileName: String,
                       @Body file: RequestBody): Call<UploadDataResponse>

        @GET("v1/entities/datafile/{id}/status")
        fun getStatus(@Header("Authorization") token: String, @Path("id") id: String): Call<UploadStatusResponse>

        @GET("v1/entities/datafile/{id}/result")
        fun getResult(@Header("Authorization") token: String, @Path("id") id: String): Call<EntityDataResponse>
    }

    /**
     * Returns null if the server answers 2xx with an empty body, and throws for any other status.
     */
    @Throws(RestException::class, IOException::class)
    fun uploadFile(token: SecurityToken, fileName: String, file: RequestBody): UploadDataResponse? {
        val service = getService(IUpload::class.java) as IUpload

        val response = service.uploadFile(token.getToken(), fileName, file).execute()

        if(response.isSuccessful) {
            return response.body()
        } else {
            throw getException(response)
        }
    }

    /**
     * Each call sends a new blocking request, so checking progress means calling this again with
     * the same id.
     */
    @Throws(RestException::class, IOException::class)
    fun getStatus(token: SecurityToken, id: String): UploadStatusResponse? {
        val service = getService(IUpload::class.java) as IUpload

        val response = service.getStatus(token.getToken(), id).execute()

        if(response.isSuccessful) {
            return response.body()
        } else {
            throw getException(response)
        }
    }

    /**
     * Fetches the entity data for the upload id, with the same null-on-empty-body and
     * throw-on-failure handling as getStatus.
     */
    @Throws(RestException::class, IOException::class)
    fun getResult(token: SecurityToken, id: String): EntityDataResponse? {
        val service = getService(IUpload::class.java) as IUpload

        val response = service.getResult(token.getToken(), id).execute()

        if(response.isSuccessful) {
            return response.body()
        } else {
            throw getException(response)
        }
    }
}
