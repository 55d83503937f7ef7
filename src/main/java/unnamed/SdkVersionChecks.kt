/*
 * Offers static checks of whether the running Android SDK level is at least a fixed value. Each
 * check reads the level through the single PrivacyInformation instance and compares it with its
 * own constant.
 */
package unnamed

abstract class SdkVersionChecks {
  companion object {
    @JvmStatic
    fun sdkAtLeast14(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 14

    @JvmStatic
    fun sdkAtLeast16(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 16

    @JvmStatic
    fun sdkAtLeast17(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 17

    @JvmStatic
    fun sdkAtLeast18(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 18

    @JvmStatic
    fun sdkAtLeast19(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 19

    @JvmStatic
    fun sdkAtLeast21(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 21

    @JvmStatic
    fun sdkAtLeast23(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 23

    @JvmStatic
    fun sdkAtLeast24(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 24

    @JvmStatic
    fun sdkAtLeast26(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 26

    @JvmStatic
    fun sdkAtLeast28(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 28

    @JvmStatic
    fun sdkAtLeast30(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 30

    @JvmStatic
    fun sdkAtLeast34(): Boolean = PrivacyInformation.getInstance().sdkVersion() >= 34
  }
}

/** The device's information, here the running SDK level. */
class PrivacyInformation private constructor() {
    /**
     * Reads Build.VERSION.SDK_INT on each call.
     */
    fun sdkVersion(): Int = android.os.Build.VERSION.SDK_INT

    companion object {
        /**
         * Created once when the companion is initialised; getInstance always returns this same
         * object.
         */
        private val instance = PrivacyInformation()

        @JvmStatic
        fun getInstance(): PrivacyInformation = instance
    }
}
