/*
 * Turns Parcelable objects into raw byte arrays and back through a pooled Parcel, so they can be
 * stored or passed as plain bytes.
 */
package com.obrovio.core.util

import android.os.Parcel
import android.os.Parcelable

object ParcelableUtil {
    fun marshall(parceable: Parcelable): ByteArray {
        val parcel = Parcel.obtain()
        parceable.writeToParcel(parcel, 0)
        val bytes = parcel.marshall()
        parcel.recycle()
        return bytes
    }

    fun <T : Parcelable> unmarshall(bytes: ByteArray, creator: Parcelable.Creator<T>): T {
        return creator.createFromParcel(unmarshall(bytes))
    }

    fun unmarshall(bytes: ByteArray): Parcel {
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        // Rewinds after unmarshall so that createFromParcel reads from the first byte.
        parcel.setDataPosition(0)
        return parcel
    }
}
