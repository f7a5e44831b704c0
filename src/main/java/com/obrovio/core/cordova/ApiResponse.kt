/*
 * Gson-mapped API response whose optional e_return object carries the server's return details.
 */
package com.obrovio.core.cordova

import com.google.gson.annotations.SerializedName

class ApiResponse(
    @SerializedName("e_return") val eReturn: ApiReturn?
) {
    companion object {
        const val MISSING_TOKEN = 1006
        const val INVALID_TOKEN = 1007
    }
}
