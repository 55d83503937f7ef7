/*
 * Checks that ParcelableAnyMap and ParcelableStringMap come back equal after being written to and
 * read from a Robolectric Parcel. It also checks that ParcelableAnyMap rejects, while writing, a
 * value type it cannot write.
 */
package com.welririx.tools

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelableMapsTest {

    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            // Writing leaves the position at the end, so it is rewound to 0 before the creator
            // reads.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun anyMapOfMixedValuesSurvivesAParcel() {
        // Covers a Long beyond Int range, a Boolean, a Float, a Double, a nested map and a mixed
        // list, so each must keep its type to compare equal.
        val map = mapOf(
            "title" to "Song",
            "track" to 7,
            "size" to 5_000_000_000L,
            "liked" to true,
            "gain" to 0.5f,
            "rating" to 4.25,
            "album" to mapOf("name" to "Live", "year" to 1999),
            "tags" to listOf("rock", 3, false)
        )
        assertEquals(map, roundTrip(ParcelableAnyMap(map), ParcelableAnyMap.CREATOR).map)
    }

    @Test
    fun stringMapSurvivesAParcel() {
        val map = mapOf("a" to "1", "b" to "")
        assertEquals(map, roundTrip(ParcelableStringMap(map), ParcelableStringMap.CREATOR).map)
    }

    @Test
    fun unsupportedValueFailsWhileWriting() {
        val parcel = Parcel.obtain()
        assertThrows(IllegalArgumentException::class.java) {
            ParcelableAnyMap(mapOf("when" to java.util.Date())).writeToParcel(parcel, 0)
        }
        parcel.recycle()
    }
}
