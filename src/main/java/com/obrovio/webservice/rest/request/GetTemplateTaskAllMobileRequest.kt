package com.obrovio.webservice.rest.request

import com.google.gson.annotations.SerializedName

/**
 * Serialized as the JSON body of getTemplateTaskAllMobile.
 */
data class GetTemplateTaskAllMobileRequest(
    @SerializedName("count")
    val count: Int,
    @SerializedName("idTemplate")
    val idTemplate: Long
)
