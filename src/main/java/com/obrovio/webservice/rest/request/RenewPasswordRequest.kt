/*
 * Carries the old and new password as the JSON body for UserService.renewPassword.
 */
package com.obrovio.webservice.rest.request

import com.google.gson.annotations.SerializedName

data class RenewPasswordRequest(
    @SerializedName("oldPassword")
    val oldPassword: String,
    @SerializedName("newPassword")
    val newPassword: String
)
