/*
 * Holds a process-wide platform choice that defaults to TV until initPlatform sets it, and derives
 * flags from it; TRIM and MEDIA both count as phone, so isPhonePlatform overlaps the other two
 * flags.
 */
package com.lorviro.player.widget.util

object PlatformUtil {
    var mPlatform: PlatformType = PlatformType.TV

    fun initPlatform(type: PlatformType) {
        mPlatform = type
    }

    val isTvPlatform: Boolean
        get() = mPlatform == PlatformType.TV

    val isTrimPlatform: Boolean
        get() = mPlatform == PlatformType.TRIM

    val isMediaPlatform: Boolean
        get() = mPlatform == PlatformType.MEDIA

    val isPhonePlatform: Boolean
        get() = mPlatform == PlatformType.TRIM || mPlatform == PlatformType.MEDIA

    enum class PlatformType {
        TV,
        TRIM,
        MEDIA
    }
}
