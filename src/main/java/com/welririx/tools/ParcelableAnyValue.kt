/*
 * Writes one value of a limited set of types to a Parcel as an int type code followed by its
 * payload, and reads it back. The codes are 0 for String, 1 for Int, 2 for Long, 3 for Boolean, 4
 * for Float, 5 for Double, 6 for map and 7 for list, and writeValue and readValue must agree on
 * them. Maps and lists write their size and then recurse on each element. The constructor and
 * writeToParcel both delegate to the shared CREATOR.
 */
package com.welririx.tools

import android.os.Parcel
import android.os.Parcelable

class ParcelableAnyValue(val value: Any): Parcelable {
    constructor(parcel: Parcel) : this(
        CREATOR.readValue(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        CREATOR.writeValue(parcel, value)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ValueCreator: Parcelable.Creator<ParcelableAnyValue> {
        override fun createFromParcel(parcel: Parcel) = ParcelableAnyValue(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ParcelableAnyValue?>(size)

        // Each value is a type code followed by its payload; maps and lists nest recursively.
        fun readValue(parcel: Parcel): Any {
            // The leading int picks the branch, so an Int 42 arrives as code 1 followed by 42.
            return when (parcel.readInt()) {
                0 -> parcel.readString()!!
                1 -> parcel.readInt()
                2 -> parcel.readLong()
                // Any nonzero byte reads as true, which matches the 1 that writeValue stores for
                // true.
                3 -> parcel.readByte() != 0.toByte()
                4 -> parcel.readFloat()
                5 -> parcel.readDouble()
                6 -> mutableMapOf<String, Any>().apply {
                    repeat(parcel.readInt()) {
                        // Each entry's value is decoded by a recursive call, so the nesting depth
                        // follows the data in the parcel.
                        put(parcel.readString()!!, readValue(parcel))
                    }
                }
                7 -> mutableListOf<Any>().apply {
                    repeat(parcel.readInt()) {
                        add(readValue(parcel))
                    }
                }
                else -> throw IllegalArgumentException("Unknown type code")
            }
        }

        fun writeValue(parcel: Parcel, value: Any) {
            when (value) {
                is String -> {
                    parcel.writeInt(0)
                    parcel.writeString(value)
                }
                is Int -> {
                    parcel.writeInt(1)
                    parcel.writeInt(value)
                }
                is Long -> {
                    parcel.writeInt(2)
                    parcel.writeLong(value)
                }
                is Boolean -> {
                    parcel.writeInt(3)
                    parcel.writeByte(if (value.not()) 0 else 1)
                }
                is Float -> {
                    parcel.writeInt(4)
                    parcel.writeFloat(value)
                }
                is Double -> {
                    parcel.writeInt(5)
                    parcel.writeDouble(value)
                }
                is Map<*, *> -> {
                    parcel.writeInt(6)
                    value as Map<String, Any>
                    // The size comes before the entries, so mapOf("a" to listOf(1)) is written as
                    // 6, 1, "a", 7, 1, 1, 1.
                    parcel.writeInt(value.size)
                    value.forEach { (key, value) ->
                        parcel.writeString(key)
                        writeValue(parcel, value)
                    }
                }
                is List<*> -> {
                    parcel.writeInt(7)
                    value as List<Any>
                    parcel.writeInt(value.size)
                    value.forEach {
                        writeValue(parcel, it)
                    }
                }
                else -> throw IllegalArgumentException("Unsupported type: ${value::class}")
            }
        }
    }

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR = ValueCreator()
    }
}
