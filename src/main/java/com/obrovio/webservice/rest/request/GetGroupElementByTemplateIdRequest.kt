package com.obrovio.webservice.rest.request

import com.google.gson.annotations.SerializedName

/**
 * Serialized as the JSON body of getGoupElementTemplate.
 */
data class GetGroupElementByTemplateIdRequest(
    @SerializedName("idGroupElement")
    val idGroupElement: Long,
    @SerializedName("idTemplate")
    val idTemplate: Long
)
