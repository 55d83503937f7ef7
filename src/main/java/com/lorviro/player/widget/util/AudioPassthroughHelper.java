package com.lorviro.player.widget.util;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to check if audio passthrough is supported for a given codec.
 */
public final class AudioPassthroughHelper {

    /**
     * Keyed by the normalized codec name. Entries whose AudioFormat constants need a newer SDK are
     * added only on that SDK, so lookups on older levels return null.
     */
    private static final Map<String, Integer> CODEC_NAME_TO_ANDROID_ENCODING = new HashMap<>();

    /**
     * Its key set decides which encodings count as surround. Each value caps the channel count
     * accepted for that encoding.
     */
    private static final Map<Integer, Integer> ENCODING_MAX_CHANNELS = new HashMap<>();

    /**
     * Checks if audio passthrough is supported for a given codec and number of channels.
     *
     * @param context            The application context.
     * @param codecName          The name of the audio codec.
     * @param channelCount       The number of channels.
     * @param routedChannelCount If greater than zero, passthrough is reported as supported without checking devices.
     * @return True if passthrough is supported, false otherwise.
     */
    public static boolean isPassthroughSupported(Context context,
                                                 String codecName,
                                                 int channelCount,
                                                 final int routedChannelCount) {
        // codecName must not be null, because toLowerCase would throw on it.
        String codec = normalizeCodecName(codecName);

        Integer encoding = CODEC_NAME_TO_ANDROID_ENCODING.get(codec);
        // Unknown or uncapped encodings are rejected before any device is queried.
        if (encoding == null || !isSurroundEncoding(encoding)) {
            return false;
        }
        // A positive routed count skips device inspection entirely, and context is never used on
        // this path.
        if (routedChannelCount > 0) {
            return true;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // This may swap the encoding before the channel cap is applied, so the cap of the swapped
        // encoding is the one that counts.
        encoding = handleSpecialCases(codec, encoding);
        // A result of 0 means unsupported and makes every device check below fail.
        channelCount = adjustChannelCount(channelCount, encoding);
        // This runs after the cap, so ENCODING_DTS_HD keeps its limit of 8 while devices are asked
        // for plain ENCODING_DTS. For example, 8 DTS_HD channels are tested as ENCODING_DTS with
        // the 7.1 mask.
        if (encoding == AudioFormat.ENCODING_DTS_HD || encoding == AudioFormat.ENCODING_DTS_UHD_P2) {
            encoding = AudioFormat.ENCODING_DTS;
        }
        // One matching output of a supported type is enough.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (isSupportedDevice(device.getType())
                    && checkDeviceCompatibility(device, encoding, channelCount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "E-AC-3" becomes "eac3" and "DTS-HD" becomes "dtshd".
     */
    private static String normalizeCodecName(String codec) {
        return codec.toLowerCase()
                .replaceAll("[^a-z0-9]", "") // Remove non-alphanumeric characters
                .replace("_", "");           // Remove underscores
    }

    /**
     * Returns the count to test against devices, or 0 when it exceeds the encoding cap or is not
     * positive. For example, on API 28, 5 channels of ENCODING_AC3 become 6 (cap 6), while 7
     * become 8 and are rejected.
     */
    private static int adjustChannelCount(int channels, int encoding) {
        Integer maxChannels = ENCODING_MAX_CHANNELS.get(encoding);
        if (maxChannels == null) {
            return 0;
        }
        if (encoding == AudioFormat.ENCODING_DTS_UHD_P2 && channels > 10) {
            return 0;
        }
        if (encoding == AudioFormat.ENCODING_DOLBY_TRUEHD && channels > 8) {
            return 0;
        }
        if (encoding == AudioFormat.ENCODING_DTS_HD && channels > 8) {
            return 0;
        }

        // Handle 7 and 3-5 channel auto fallback for API Level <= 28
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (channels == 7) {
                channels = 8;
            } else if (channels >= 3 && channels <= 5) {
                channels = 6;
            }
        }

        // Handle mono-to-stereo adjustment on "fugu" devices for API Level <= 26
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O && "fugu".equals(Build.DEVICE) && channels == 1) {
            channels = 2;
        }

        return channels > 0 && channels <= maxChannels ? channels : 0;
    }

    private static int handleSpecialCases(String codec, int encoding) {
        if ("dtsx".equals(codec) && Build.VERSION.SDK_INT >= 33) {
            return AudioFormat.ENCODING_DTS_HD;
        }
        return encoding;
    }

    private static boolean checkDeviceCompatibility(AudioDeviceInfo device, int encoding, int channelCount) {
        // 0 is the rejection value returned by adjustChannelCount.
        if (channelCount == 0) {
            return false;
        }

        // On HDMI outputs matched by isSonyTv, DTS is always tested against the 5.1 mask, whatever
        // count was passed.
        if (isSonyTv(device) && encoding == AudioFormat.ENCODING_DTS) {
            channelCount = 6;
        }

        // Check if a channel mask can be derived
        int channelMask = getChannelMaskForPassthrough(channelCount);
        // Only 1, 2, 6 and 8 channels map to a mask on every SDK level.
        if (channelMask == 0) {
            return false;
        }

        // Verify hardware encoding support
        if (!hasEncodingSupport(device, encoding)) {
            return false;
        }

        // Verify hardware channel mask support
        if (!hasChannelMaskSupport(device, channelMask)) {
            return false;
        }

        return true;
    }


    private static boolean isSurroundEncoding(int encoding) {
        return ENCODING_MAX_CHANNELS.containsKey(encoding);
    }

    private static boolean isSonyTv(AudioDeviceInfo device) {
        return Build.MANUFACTURER.equals("Sony")
                && device.getType() == AudioDeviceInfo.TYPE_HDMI;
    }

    /**
     * AudioDeviceInfo.TYPE_HDMI_EARC exists only from API 31.
     */
    private static boolean isSupportedDevice(int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && type == AudioDeviceInfo.TYPE_HDMI_EARC) {
            return true;
        }
        return type == AudioDeviceInfo.TYPE_HDMI
                || type == AudioDeviceInfo.TYPE_HDMI_ARC
                || type == AudioDeviceInfo.TYPE_LINE_DIGITAL;
    }

    private static boolean hasEncodingSupport(AudioDeviceInfo device, int encoding) {
        // AC4 is treated as unsupported below API Level 29
        if (encoding == AudioFormat.ENCODING_AC4
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        // Requires an exact match against the encodings the device reports, so an empty list means
        // no support.
        for (int enc : device.getEncodings()) {
            if (enc == encoding) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasChannelMaskSupport(AudioDeviceInfo device, int channelMask) {
        // The mask must equal one reported mask exactly, so a device listing only 7.1 fails a 5.1
        // request.
        for (int mask : device.getChannelMasks()) {
            if (mask == channelMask) {
                return true;
            }
        }
        return false;
    }

    private static int getChannelMaskForPassthrough(int channelCount) {
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
        }

        // Fallback mappings for API Level <= 28 for 7 and 3-5 channels
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (channelCount == 7) {
                // Map 7 channels to the 7.1 layout with front-of-center channels
                return AudioFormat.CHANNEL_OUT_7POINT1;
            } else if (channelCount >= 3 && channelCount <= 5) {
                // Map 3, 4, or 5 channels to 5.1 layout
                return AudioFormat.CHANNEL_OUT_5POINT1;
            }
        }
        return 0;
    }

    static {
        int SDK_INT = Build.VERSION.SDK_INT;
        CODEC_NAME_TO_ANDROID_ENCODING.put("ac3", AudioFormat.ENCODING_AC3);
        CODEC_NAME_TO_ANDROID_ENCODING.put("eac3", AudioFormat.ENCODING_E_AC3);
        CODEC_NAME_TO_ANDROID_ENCODING.put("aac3", AudioFormat.ENCODING_AC3);
        CODEC_NAME_TO_ANDROID_ENCODING.put("aeac3", AudioFormat.ENCODING_E_AC3);
        CODEC_NAME_TO_ANDROID_ENCODING.put("eac3joc", AudioFormat.ENCODING_E_AC3);

        CODEC_NAME_TO_ANDROID_ENCODING.put("dts", AudioFormat.ENCODING_DTS);
        CODEC_NAME_TO_ANDROID_ENCODING.put("dtshd", AudioFormat.ENCODING_DTS_HD);
        if (SDK_INT >= Build.VERSION_CODES.N_MR1) {
            CODEC_NAME_TO_ANDROID_ENCODING.put("truehd", AudioFormat.ENCODING_DOLBY_TRUEHD);
        }
        if (SDK_INT >= Build.VERSION_CODES.P) {
            CODEC_NAME_TO_ANDROID_ENCODING.put("ac4", AudioFormat.ENCODING_AC4);
            CODEC_NAME_TO_ANDROID_ENCODING.put("aac4", AudioFormat.ENCODING_AC4);
        }
        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // handleSpecialCases turns this into ENCODING_DTS_HD.
            CODEC_NAME_TO_ANDROID_ENCODING.put("dtsx", AudioFormat.ENCODING_DTS);
        }
        if (SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            CODEC_NAME_TO_ANDROID_ENCODING.put("dtsuhdp2", AudioFormat.ENCODING_DTS_UHD_P2);
        }

        ENCODING_MAX_CHANNELS.put(AudioFormat.ENCODING_AC3, 6);          // Dolby Digital (AC-3) up to 5.1 channels
        ENCODING_MAX_CHANNELS.put(AudioFormat.ENCODING_E_AC3, 8);        // Dolby Digital Plus (E-AC-3) up to 7.1 channels
        ENCODING_MAX_CHANNELS.put(AudioFormat.ENCODING_DTS, 6);          // DTS up to 5.1 channels
        ENCODING_MAX_CHANNELS.put(AudioFormat.ENCODING_DTS_HD, 8);       // DTS-HD up to 7.1 channels
        if (SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ENCODING_MAX_CHANNELS.put(AudioFormat.ENCODING_DOLBY_TRUEHD, 8); // Dolby TrueHD up to 7.1 channels
        }
        if (SDK_INT >= Build.VERSION_CODES.P) {
            ENCODING_MAX_CHANNELS.put(AudioFormat.ENCODING_AC4, 6);          // Dolby AC-4 up to 5.1 channels
        }
        if (SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ENCODING_MAX_CHANNELS.put(AudioFormat.ENCODING_DTS_UHD_P2, 10);  // DTS:X Profile 2 up to 10 channels
        }
    }
}
