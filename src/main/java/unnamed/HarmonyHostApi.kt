/*
 * Answers two device queries from Flutter by calling platform or vendor methods through
 * reflection, so the code still runs where those classes are missing. Each query reports success
 * with a fallback value, an empty string or false, when the lookup fails, and never reports a
 * failure result. setUpApi and clearApi register and unregister this object as the SystemApi
 * handler.
 */
package unnamed

import android.text.TextUtils

import io.flutter.plugin.common.BinaryMessenger

object HarmonyHostApi : SystemApi {

    override fun fetchHwVersion(callback: (Result<String>) -> Unit) {
        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getDeclaredMethod("get", String::class.java)
            // get is static, so the class object passed as receiver is ignored; a null result
            // fails the String cast and lands in the catch, which also gives an empty string.
            val result = getMethod.invoke(systemPropertiesClass, "hw_sc.build.platform.version") as String
            callback.invoke(Result.success(
                if (TextUtils.isEmpty(result)) {
                    ""
                } else {
                    result
                }
            ))
        } catch (e: Exception) {
            callback.invoke(Result.success(""))
        }
    }

    override fun isHarmonyOs(callback: (Result<Boolean>) -> Unit) {
        try {
            // If the vendor class or method is absent, the reflection lookup throws and the catch
            // reports false.
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            val getMethod = buildExClass.getMethod("getOsBrand")
            val result: Boolean
            val osBrand = getMethod.invoke(buildExClass)
            if (osBrand == null) {
                result = false
            } else {
                result = "Harmony".equals(osBrand.toString(), ignoreCase = true)
            }
            callback.invoke(Result.success(result))
        } catch (e: Exception) {
            callback.invoke(Result.success(false))
        }
    }

    fun clearApi(binaryMessenger: BinaryMessenger) {
        SystemApi.setUp(binaryMessenger, null)
    }

    fun setUpApi(binaryMessenger: BinaryMessenger) {
        SystemApi.setUp(binaryMessenger, this)
    }
}
