/*
 * Produces a device identifier as uppercase hex of a SHA-1 over the Android ID and a UUID derived
 * from Build fields. The result is cached in a file named .deviceinfo.rtf, inside a folder named
 * after the app package under the public Documents directory. init must run first: while
 * application is null, getDeviceId returns "". On each call the in-memory deviceId is used first,
 * then the file, then a fresh computation that is written back to the file.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import okhttp3.internal.and

object DeviceIdUtils {

    /**
     * Set by init; getDeviceId returns "" while this is null.
     */
    @JvmField
    var application: Application? = null
    /**
     * In-memory copy of the id; empty means it has not been loaded or computed yet.
     */
    @JvmField
    var deviceId: String = ""
    /**
     * The cache path is documentsDir/<packageName>/.deviceinfo.rtf, built the same way by
     * hasCachedDeviceId, readDeviceIdFromLocal and saveDeviceIdToLocal.
     */
    @JvmField
    var documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)


    fun bytesToHex(data: ByteArray): String {
        val sb = StringBuilder()
        var hex: String
        for (b in data) {
            // Masking with 255 maps a signed byte to 0..255, e.g. -1 becomes 255 and prints as
            // "ff".
            hex = Integer.toHexString(b and 255)
            // Single-digit values are zero-padded, e.g. 10 gives "a" and is written as "0a", so
            // every byte yields two characters and a 20-byte SHA-1 yields 40.
            if (hex.length == 1) {
                sb.append("0")
            }
            sb.append(hex)
        }
        return sb.toString().uppercase(Locale.CHINA)
    }


    /**
     * Any exception from the settings lookup yields "", and the caller also checks for null.
     */
    fun getAndroidId(context: Context): String = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        ""
    }


    fun getDeviceId(): String {
        if (application == null) {
            return ""
        }
        if (deviceId.isNullOrEmpty()) {
            // A cache file that exists but is empty falls through to a fresh computation.
            if (hasCachedDeviceId()) {
                deviceId = readDeviceIdFromLocal()
                if (deviceId.isNotEmpty()) {
                    return deviceId
                }
            }
            FileLogger.instance.logVerbose("DevicesUtils", "getDeviceId: 重新获取deviceId")
            val deviceIdBuilder = StringBuilder()
            val androidId = getAndroidId(application!!)
            // With its dashes removed, the UUID is 32 hex characters.
            val uniPseudoId = buildHardwareId().replace("-", "")
            if (androidId != null && androidId.isNotEmpty()) {
                // The hash input is "androidId|uuid", or only one part when the other is empty.
                deviceIdBuilder.append(androidId).append("|")
            }
            if (uniPseudoId != null && uniPseudoId.isNotEmpty()) {
                deviceIdBuilder.append(uniPseudoId)
            }
            // When both parts are empty, nothing is hashed or saved, and the current (empty)
            // deviceId is returned.
            if (deviceIdBuilder.isNotEmpty()) {
                try {
                    val idSource = deviceIdBuilder.toString()
                    deviceId = bytesToHex(sha1(idSource))
                    saveDeviceIdToLocal(deviceId)
                    if (deviceId.isNotEmpty()) {
                        return deviceId
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return deviceId
    }

    /**
     * The UUID's high half is the hashCode of a fixed prefix followed by eight digits, each a
     * Build property's length mod 10 (a BOARD of length 12 gives "2"). Its low half is
     * Build.SERIAL's hashCode. Any exception yields "".
     */
    fun buildHardwareId(): String {
        return try {
            // One digit per build property length, appended as text.
            val digits = "${Build.BOARD.length % 10}${Build.BRAND.length % 10}${Build.DEVICE.length % 10}${Build.HARDWARE.length % 10}" +
                    "${Build.ID.length % 10}${Build.MODEL.length % 10}${Build.PRODUCT.length % 10}${Build.SERIAL.length % 10}"
            val seed = "2749376$digits"
            val uuid = UUID(seed.hashCode().toLong(), Build.SERIAL.hashCode().toLong())
            uuid.toString()
        } catch (e: Exception) {
            ""
        }
    }

    @SuppressLint("SdCardPath")
    fun getCacheFileName() = ".deviceinfo.rtf"

    /**
     * The string is encoded with Kotlin's default UTF-8. Any Throwable yields an empty array,
     * which bytesToHex turns into "".
     */
    fun sha1(data: String): ByteArray {
        return try {
            val digest: MessageDigest = MessageDigest.getInstance("SHA1")
            digest.reset()
            digest.update(data.toByteArray())
            digest.digest()
        } catch (e: Throwable) {
            "".toByteArray()
        }
    }

    /**
     * Loads any cached id immediately; a missing file gives "" after its IOException is printed.
     */
    fun init(context: Application) {
        application = context
        deviceId = readDeviceIdFromLocal()
    }


    fun hasCachedDeviceId(): Boolean {
        val file = File("$documentsDir/${application?.packageName}/", getCacheFileName())
        return file.exists()
    }

    /**
     * Each byte read becomes one char, which fits the ASCII hex that saveDeviceIdToLocal writes.
     */
    fun readDeviceIdFromLocal(): String {
        val file = File("$documentsDir/${application?.packageName}/", getCacheFileName())
        val sb = StringBuilder()
        try {
            file.inputStream().use {
                var index: Int
                index = it.read()
                while (index != -1) {
                    val ch = index.toChar()
                    sb.append(ch)
                    index = it.read()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        FileLogger.instance.logVerbose("DevicesUtils", "readDeviceIdFromLocal: 读取缓存deviceId")
        return sb.toString()
    }

    /**
     * mkdirs creates the package folder if needed; an existing file is overwritten, and any
     * failure is printed, not thrown.
     */
    fun saveDeviceIdToLocal(deviceId: String) {
        val dir = File("$documentsDir/${application?.packageName}/")
        dir.mkdirs()
        val file = File(dir, getCacheFileName())
        try {
            file.outputStream().use {
                it.write(deviceId.toByteArray())
                it.flush()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


}
