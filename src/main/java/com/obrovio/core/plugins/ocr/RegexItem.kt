/*
 * Parcelable entry holding a key, a pattern value, a required flag and a required count that
 * defaults to 1. The fields are written and read in the fixed order key, value, flag, count.
 * Changing that order on one side alone misreads every later field.
 */
package com.obrovio.core.plugins.ocr

import android.os.Parcel
import android.os.Parcelable

class RegexItem(
    val key: String,
    val value: String,
    val required: Boolean,
    val requiredCount: Int = 1
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
        // The flag is stored as one byte, and any nonzero byte reads back as true.
        parcel.writeByte(if (required) 1 else 0)
        parcel.writeInt(requiredCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RegexItem> {
        override fun createFromParcel(parcel: Parcel): RegexItem {
            return RegexItem(parcel)
        }

        override fun newArray(size: Int): Array<RegexItem?> {
            return arrayOfNulls(size)
        }
    }
}
