/*
 * Holds the type, message, code and numeric error fields Gson reads from e_return.
 */
package com.obrovio.core.cordova

import com.google.gson.annotations.SerializedName

class ApiReturn(
    @SerializedName("type") val type: String,
    @SerializedName("message") val message: String,
    @SerializedName("code") val code: String,
    @SerializedName("error") val error: Int
)
