/*
 * Carries a String-to-String map through a Parcel with the same count-then-pairs layout as
 * ParcelableAnyMap, wrapping each value in ParcelableAnyValue. Reading turns each decoded value
 * into a String, so it also accepts values written under other type codes.
 */
package com.welririx.tools

import android.os.Parcel
import android.os.Parcelable

class ParcelableStringMap(val map: Map<String, String>): Parcelable {
    constructor(parcel: Parcel) : this(
        buildMap {
            val size = parcel.readInt()
            repeat(size) {
                val key = parcel.readString()!!
                val value = parcel.readParcelable<ParcelableAnyValue>(ParcelableAnyValue::class.java.classLoader)!!
                // toString converts a value that is not a String, so an Int 5 written by
                // ParcelableAnyMap reads back as "5".
                put(key, value.value.toString())
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(map.size)
        map.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeParcelable(ParcelableAnyValue(value), flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class StringMapCreator: Parcelable.Creator<ParcelableStringMap> {
        override fun createFromParcel(parcel: Parcel) = ParcelableStringMap(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ParcelableStringMap?>(size)
    }

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR = StringMapCreator()
    }
}
