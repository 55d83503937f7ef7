/*
 * Carries a map from String keys to values of mixed types through a Parcel. writeToParcel writes
 * the entry count, then each key followed by its value wrapped in ParcelableAnyValue. The Parcel
 * constructor reads that same sequence back, so both sides must keep the same order.
 */
package com.welririx.tools

import android.os.Parcel
import android.os.Parcelable

class ParcelableAnyMap(val map: Map<String, Any>): Parcelable {
    constructor(parcel: Parcel) : this(
        buildMap {
            val size = parcel.readInt()
            repeat(size) {
                val key = parcel.readString()!!
                // The !! throws NullPointerException if the wrapped value reads back as null, so a
                // null never enters the map.
                val value = parcel.readParcelable<ParcelableAnyValue>(ParcelableAnyValue::class.java.classLoader)!!.value
                put(key, value)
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

    class MapCreator: Parcelable.Creator<ParcelableAnyMap> {
        override fun createFromParcel(parcel: Parcel) = ParcelableAnyMap(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ParcelableAnyMap?>(size)
    }

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR = MapCreator()
    }
}
