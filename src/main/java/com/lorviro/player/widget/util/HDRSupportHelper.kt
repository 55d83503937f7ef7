/*
 * Decides whether the device can decode HDR or Dolby Vision video. It does this by scanning
 * MediaCodecList decoders and, when asked, the HDR capabilities that the displays report. The two
 * playback checks combine a decoder test with an optional display test. Both return false for a
 * null activity, and both treat the display as capable unless checkDisplay is true. Each public
 * and display-level check catches exceptions, logs them and returns false. The object holds no
 * mutable state, so its methods can be called in any order.
 */
package com.lorviro.player.widget.util

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.util.Log
import android.view.Display
import androidx.annotation.RequiresApi

/**
 * HDR和杜比视界支持检测助手
 * 提供设备解码器和显示器的HDR/杜比视界能力检测
 */
object HDRSupportHelper {
    
    private const val TAG = "HDRSupportHelper"
    
    // 最小Android版本要求
    private const val MIN_ANDROID_SDK_HDR = 24
    private const val MIN_ANDROID_SDK_DOLBY = 24
    private const val MIN_ANDROID_SDK_HDR_ADVANCED = 29 // Android 10+
    
    // MediaFormat中的视频MIME类型
    private const val MIME_VIDEO_DOLBY_VISION = "video/dolby-vision"
    
    /**
     * HDR类型常量值(与Display.HdrCapabilities.HDR_TYPE_*保持一致)
     */
    private const val HDR_TYPE_DOLBY_VISION = 1
    private const val HDR_TYPE_HDR10 = 2
    private const val HDR_TYPE_HLG = 3
    private const val HDR_TYPE_HDR10_PLUS = 4
    
    /**
     * 检测设备是否支持HDR解码
     * 通过MediaCodecList检查硬件解码器能力
     */
    fun isSupportHDRDecoder(): Boolean {
        // A failure while building MediaCodecList or querying a codec ends as false with an error
        // log instead of reaching the caller.
        return try {
            detectHDRCodec()
        } catch (e: Exception) {
            Log.e(TAG, "HDR解码器检测异常: ${e.message}")
            false
        }
    }
    
    /**
     * 检测设备是否支持杜比视界解码
     * 通过MediaCodecList检查硬件解码器能力
     */
    fun isSupportDolbyVisionDecoder(): Boolean {
        return try {
            detectDolbyVisionCodec()
        } catch (e: Exception) {
            Log.e(TAG, "杜比视界解码器检测异常: ${e.message}")
            false
        }
    }
    
    /**
     * 检测连接的显示器是否支持HDR
     * 需要Activity上下文来检测显示器能力
     */
    private fun isSupportHDRDisplay(activity: Activity?): Boolean {
        // With no activity there is no display to query, so support is denied rather than assumed.
        if (activity == null) return false
        
        return try {
            // 检查全部HDR类型
            val supportedHdrTypes = setOf(
                HDR_TYPE_DOLBY_VISION,
                HDR_TYPE_HDR10,
                HDR_TYPE_HLG,
                HDR_TYPE_HDR10_PLUS
            )
            
            checkDisplayHDRSupport(activity, supportedHdrTypes)
            
        } catch (e: Exception) {
            Log.e(TAG, "HDR显示器检测异常: ${e.message}")
            false
        }
    }
    
    /**
     * 检测连接的显示器是否支持杜比视界
     * 需要Activity上下文来检测显示器能力
     */
    private fun isSupportDolbyVisionDisplay(activity: Activity?): Boolean {
        if (activity == null) return false
        
        return try {
            // Only type 1 is targeted, so an HDR10-only display returns false here even though
            // isSupportHDRDisplay would accept it.
            val dolbyVisionType = setOf(HDR_TYPE_DOLBY_VISION)
            checkDisplayHDRSupport(activity, dolbyVisionType)
            
        } catch (e: Exception) {
            Log.e(TAG, "杜比视界显示器检测异常: ${e.message}")
            false
        }
    }
    
    /**
     * 综合检测当前设备是否支持HDR播放
     * 结合解码能力和显示能力进行判断
     */
    fun isSupportHDRPlayback(activity: Activity?, checkDisplay: Boolean = false): Boolean {
        // Returns false for a null activity even when checkDisplay is false and the activity would
        // not otherwise be used.
        if (activity == null) return false
        
        val hasDecoder = isSupportHDRDecoder()
        // With the default checkDisplay=false the display is assumed capable, so the result equals
        // the decoder check alone.
        val hasDisplay = if (checkDisplay) isSupportHDRDisplay(activity) else true
        
        val result = hasDecoder && hasDisplay
        Log.d(TAG, "HDR支持检测 - 解码:$hasDecoder 显示:$hasDisplay 结果:$result")
        return result
    }
    
    /**
     * 综合检测当前设备是否支持杜比视界播放
     * 结合解码能力和显示能力进行判断
     */
    fun isSupportDolbyVisionPlayback(activity: Activity?, checkDisplay: Boolean = false): Boolean {
        if (activity == null) return false
        
        val hasDecoder = isSupportDolbyVisionDecoder()
        val hasDisplay = if (checkDisplay) isSupportDolbyVisionDisplay(activity) else true
        
        val result = hasDecoder && hasDisplay
        Log.d(TAG, "杜比视界支持检测 - 解码:$hasDecoder 显示:$hasDisplay 结果:$result")
        return result
    }
    
    // ============ 私有实现方法 ============
    
    /**
     * 检测HDR解码器能力
     */
    private fun detectHDRCodec(): Boolean {
        // 基础格式检测
        val basicHDRSupport = try {
            // A throw from the basic scan counts as no support, so on API 29+ the advanced scan
            // still gets a chance.
            detectBasicHDRFormats()
        } catch (e: Exception) {
            false
        }
        
        // 如果基础检测已经支持，直接返回
        if (basicHDRSupport) return true
        
        // 高版本Android的高级HDR格式检测
        return if (Build.VERSION.SDK_INT >= MIN_ANDROID_SDK_HDR_ADVANCED) {
            // Below API 29, a miss in the basic scan is final.
            detectAdvancedHDRCodec()
        } else {
            false
        }
    }
    
    /**
     * 检测基础HDR格式（HEVC Main10、杜比视界等）
     */
    private fun detectBasicHDRFormats(): Boolean {
        // REGULAR_CODECS is used here, while detectDolbyVisionCodec uses ALL_CODECS, so the two
        // Dolby Vision tests can see different decoder sets on the same device.
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        
        for (codecInfo in codecList.codecInfos) {
            if (codecInfo.isEncoder) continue
            
            // A failure on one codec skips only that codec, and the scan continues with the rest.
            try {
                // 检测杜比视界格式
                if (codecInfo.supportedTypes.contains(MIME_VIDEO_DOLBY_VISION)) {
                    Log.d(TAG, "找到杜比视界解码器: ${codecInfo.name}")
                    return true
                }
                
                // 检测HEVC Main10 (HDR10基础格式)
                if (codecInfo.supportedTypes.contains("video/hevc")) {
                    val capabilities = codecInfo.getCapabilitiesForType("video/hevc")
                    // The return inside forEach is a non-local return from detectBasicHDRFormats,
                    // so the first decoder listing HEVCProfileMain10 ends the whole scan with
                    // true.
                    capabilities?.profileLevels?.forEach { profileLevel ->
                        if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10) {
                            Log.d(TAG, "找到HEVC Main10解码器: ${codecInfo.name}")
                            return true
                        }
                    }
                }
                
            } catch (e: Exception) {
                // 忽略单个编解码器检测失败
            }
        }
        
        return false
    }
    
    /**
     * Android 10+ 高级HDR解码器检测
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun detectAdvancedHDRCodec(): Boolean {
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        
        // 先检测杜比视界格式
        for (codecInfo in codecList.codecInfos) {
            if (codecInfo.isEncoder) continue
            
            try {
                if (codecInfo.supportedTypes.contains(MIME_VIDEO_DOLBY_VISION)) {
                    Log.d(TAG, "找到杜比视界解码器: ${codecInfo.name}")
                    return true
                }
            } catch (e: Exception) {
                // 忽略单个编解码器检测失败
            }
        }
        
        // 检测更高级的HDR格式组合
        val hdrProfiles = arrayOf(
            // HEVC Main10/HDR10/HDR10+
            "video/hevc" to listOf(
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus
            ),
            // AV1 HDR支持
            "video/av01" to listOf(
                MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10,
                MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10,
                MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10Plus
            ),
            // VP9 Profile 2
            "video/x-vnd.on2.vp9" to listOf(
                MediaCodecInfo.CodecProfileLevel.VP9Profile2,
                MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR,
                MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR10Plus
            )
        )
        
        // MIME types are tried in the order HEVC, AV1, VP9, and every decoder is checked for each
        // type. Example: a decoder whose video/av01 capabilities include AV1ProfileMain10 returns
        // true even when no HEVC decoder qualifies.
        for ((mimeType, targetProfiles) in hdrProfiles) {
            for (codecInfo in codecList.codecInfos) {
                if (codecInfo.isEncoder) continue
                
                try {
                    if (codecInfo.supportedTypes.contains(mimeType)) {
                        val capabilities = codecInfo.getCapabilitiesForType(mimeType)
                        // As in the basic scan, this return leaves the whole method on the first
                        // matching profile.
                        capabilities?.profileLevels?.forEach { profileLevel ->
                            if (targetProfiles.contains(profileLevel.profile)) {
                                Log.d(TAG, "找到HDR解码器: ${codecInfo.name} (${mimeType})")
                                return true
                            }
                        }
                    }
                } catch (e: Exception) {
                    // 忽略单个编解码器检测失败
                }
            }
        }
        
        return false
    }
    
    /**
     * 检测杜比视界解码器能力
     */
    private fun detectDolbyVisionCodec(): Boolean {
        return try {
            // ALL_CODECS also lists codecs not meant for regular playback, and the MIME comparison
            // ignores case, so this test can accept decoders the REGULAR_CODECS scans skip.
            val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            for (codecInfo in codecList.codecInfos) {
                if (!codecInfo.isEncoder &&
                    codecInfo.supportedTypes.any { it.equals(MIME_VIDEO_DOLBY_VISION, ignoreCase = true) }) {
                    Log.d(TAG, "找到杜比视界解码器: ${codecInfo.name}")
                    return true
                }
            }
            false
        } catch (e: Exception) {
            Log.e(TAG, "杜比视界解码器检测失败: ${e.message}")
            false
        }
    }
    
    /**
     * 检查主显示器HDR支持能力
     * 使用Android HDR API进行检测
     */
    @Suppress("DEPRECATION") // defaultDisplay在Android 11+被废弃但仍需要向后兼容
    private fun checkDisplayHDRSupport(activity: Activity, targetHDRTypes: Set<Int>): Boolean {

        // These names are used only for log output; an unmapped type is printed as 未知(n).
        val hdrTypeNames = mapOf(
            HDR_TYPE_DOLBY_VISION to "Dolby Vision",
            HDR_TYPE_HDR10 to "HDR10",
            HDR_TYPE_HLG to "HLG",
            HDR_TYPE_HDR10_PLUS to "HDR10+"
        )
        
        // 获取主显示器
        val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+ reads Activity.display, while older versions fall back to the window
            // manager's default display.
            activity.display
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay
        }
        
        // A null display returns false at once, without trying the other displays.
        if (display == null) return false
        
        // 获取HDR能力
        val hdrCapabilities = display.hdrCapabilities ?: return false
        
        // 记录显示器支持的HDR类型
        val supportedTypes = hdrCapabilities.supportedHdrTypes
        // Built only for the success log; the decision below uses the raw integers.
        val typeNames = supportedTypes.map { 
            hdrTypeNames[it] ?: "未知(${it})" 
        }
        
        // 检查是否支持任何目标HDR类型
        val supported = supportedTypes.any { targetHDRTypes.contains(it) }
        
        if (supported) {
            Log.d(TAG, "主显示器支持HDR: $typeNames")
        }
        
        // Android 14+: 检查显示模式HDR能力
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !supported) {
            // On API 34+, when the display-level capabilities miss every target, the active mode's
            // own HDR types are checked, and a match returns true before the all-displays
            // fallback.
            val mode = display.mode
            val modeHdrTypes = mode?.supportedHdrTypes ?: intArrayOf()
            val modeSupported = modeHdrTypes.any { targetHDRTypes.contains(it) }
            
            if (modeSupported) {
                Log.d(TAG, "显示模式支持HDR: ${modeHdrTypes.map { hdrTypeNames[it] ?: "未知(${it})" }}")
                return true
            }
        }
        
        // 备用方案：检查所有连接的显示器
        if (!supported) {
            // Reached only when neither the primary display nor, on API 34+, its mode matched, so
            // the scan of every display decides the answer.
            return checkAllDisplaysHDRSupport(activity, targetHDRTypes, hdrTypeNames)
        }
        
        // Always true at this point, since the unsupported case has already returned.
        return supported
    }
    
    /**
     * 备用方案：通过DisplayManager检查所有连接的显示器
     */
    private fun checkAllDisplaysHDRSupport(
        activity: Activity, 
        targetHDRTypes: Set<Int>,
        hdrTypeNames: Map<Int, String>
    ): Boolean {
        return try {
            // Any exception here, including a failed cast, becomes false with an error log.
            val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            
            // The index only labels the log line and is shown one-based; the list includes the
            // primary display, so it is checked again here.
            for ((index, display) in displayManager.displays.withIndex()) {
                val hdrCapabilities = display.hdrCapabilities ?: continue
                
                // Displays with no capabilities or a null type array are skipped, and the first
                // display with any target type returns true.
                val displaySupportedTypes = hdrCapabilities.supportedHdrTypes ?: continue
                
                if (displaySupportedTypes.any { targetHDRTypes.contains(it) }) {
                    val typeNames = displaySupportedTypes.map { 
                        hdrTypeNames[it] ?: "未知(${it})" 
                    }
                    Log.d(TAG, "显示器${index + 1}支持HDR: $typeNames")
                    return true
                }
            }
            
            false
        } catch (e: Exception) {
            Log.e(TAG, "DisplayManager检测失败: ${e.message}")
            false
        }
    }
    
}
