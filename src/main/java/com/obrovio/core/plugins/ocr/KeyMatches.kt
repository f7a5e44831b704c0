/*
 * Parcelable pair of a key and its matched string values, so it can travel in intents and bundles.
 * The parcel constructor reads the key and then the array, the same order writeToParcel writes
 * them, and turns nulls into empty values.
 */
package com.obrovio.core.plugins.ocr

import android.os.Parcel
import android.os.Parcelable

class KeyMatches(
    val key: String, val values: Array<String>
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.createStringArray() ?: arrayOf()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeStringArray(values)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion named CREATOR when it rebuilds the object from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<KeyMatches> {
        override fun createFromParcel(parcel: Parcel): KeyMatches {
            return KeyMatches(parcel)
        }

        override fun newArray(size: Int): Array<KeyMatches?> {
            return arrayOfNulls(size)
        }
    }
}
