/*
 * Gson payload for sending an entity's field names, rows and KO strings.
 */
package com.obrovio.core.data.pkg

import com.google.gson.annotations.SerializedName

/**
 * Collections default to empty, so only the three scalar fields are required.
 */
class PkgSendEntityData(
    @SerializedName("Name") var name: String,
    @SerializedName("EntityId") var entityId: Long,
    @SerializedName("EntityVersionId") var entityVersionId: Long,
    @SerializedName("FieldNames") var fieldNames: HashMap<String, String> = hashMapOf(),
    @SerializedName("Rows") var rows: Array<HashMap<String?, String?>> = arrayOf(),
    @SerializedName("KO") var ko: Array<String> = arrayOf()
)
