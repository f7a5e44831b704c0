/*
 * Builds the reset body, sending login under the JSON key user and email under mail.
 */
package com.obrovio.webservice.rest.request

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    @SerializedName("client")
    val client: String,
    @SerializedName("user")
    val login: String,
    @SerializedName("mail")
    val email: String
)
