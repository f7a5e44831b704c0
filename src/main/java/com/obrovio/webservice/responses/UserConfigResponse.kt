/*
 * Holds the user configuration reply, which Gson maps from three JSON keys to integer modes, along
 * with named integer constants for mode values.
 */
package com.obrovio.webservice.responses

import com.google.gson.annotations.SerializedName

class UserConfigResponse(
    @SerializedName("SetDataMode")
    val setDataMode: Int,
    @SerializedName("MsgConfig")
    val msgConfig: Int,
    @SerializedName("GetDataMode")
    val getDataMode: Int

) {
    /**
     * No constants here are named for setDataMode.
     */
    companion object {
        const val MSG_DEFAULT = 0
        const val MSG_NOT_CREATE = 1

        const val GET_DATA_DEFAULT = 0
        const val GET_DATA_SECURE = 1
    }
}
