/*
 * Fills in the blank fields of an AttaEvent in place. Each string field goes through
 * valueOrDefault, which keeps a non-empty value and otherwise asks a small provider object. The
 * providers read AppConfig, PrivacyInformation or a fixed constant at the moment they are called.
 * eventTime is kept only when positive, while uploadTime is stamped on every call. fillEvents
 * applies the same filling to each event of a list in order.
 */
package unnamed

import android.text.TextUtils

object AttaEventFiller {
    /**
     * After this returns, every string field it touches is non-null, because valueOrDefault falls
     * back to "".
     */
    fun fillEvent(event: AttaEvent) {
        event.appPlatform = valueOrDefault(event.appPlatform, AppPlatformProvider)
        event.androidId = valueOrDefault(event.androidId, AndroidIdProvider)
        event.packageName = valueOrDefault(event.packageName, PackageNameProvider)
        event.appVersion = valueOrDefault(event.appVersion, AppVersionProvider)
        event.appKey = valueOrDefault(event.appKey, AppKeyProvider)
        event.sdkVersion = valueOrDefault(event.sdkVersion, SdkVersionProvider)
        // A zero or negative time is treated as unset; for example, eventTime -1 becomes the
        // current epoch milliseconds.
        event.eventTime = if (event.eventTime > 0) event.eventTime else System.currentTimeMillis()
        // Overwritten unconditionally, so filling the same event twice moves uploadTime forward.
        event.uploadTime = System.currentTimeMillis()
        event.appId = valueOrDefault(event.appId, AppIdProvider)
        event.networkType = valueOrDefault(event.networkType, NetworkTypeProvider)
        event.privacyInfoUser = valueOrDefault(event.privacyInfoUser, PrivacyInfoUserProvider)
        event.privacyInfo = valueOrDefault(event.privacyInfo, PrivacyInfoProvider)
        event.channel = valueOrDefault(event.channel, AppChannelProvider)
        event.networkStatus = valueOrDefault(event.networkStatus, NetworkStatusProvider)
    }

    /**
     * An empty list does nothing; each event is mutated in place.
     */
    fun fillEvents(events: List<AttaEvent>) {
        for (event in events) {
            fillEvent(event)
        }
    }

    /**
     * TextUtils.isEmpty is true for null and "". For example, existing "" with a provider
     * returning null gives "", and existing "x" gives "x" without calling the provider.
     */
    fun valueOrDefault(existingValue: String?, provider: Function0<String?>): String {
        return if (TextUtils.isEmpty(existingValue)) provider()?: "" else existingValue?: ""
    }

    private object AppPlatformProvider : Function0<String?> {
        override fun invoke(): String? {
            return AppConfig.versionInfo.platform?: ""
        }
    }

    /**
     * Any null from getAndroidId is turned into "" by valueOrDefault.
     */
    private object AndroidIdProvider : Function0<String?> {
        override fun invoke(): String? {
            return IDProvider.getAndroidId(AppConfig.context)
        }
    }

    private object PackageNameProvider : Function0<String?> {
        override fun invoke(): String? {
            // A null context yields "".
            return AppConfig.context?.packageName?: ""
        }
    }

    private object AppVersionProvider : Function0<String?> {
        override fun invoke(): String? {
            // Built with a string template, so a null part prints as "null" and the result is
            // never empty. For example, versionName "1.2" and channel "c" give "1.2-c".
            return "${AppConfig.versionInfo.versionName}-${AppConfig.versionInfo.channel}"
        }
    }

    private object AppKeyProvider : Function0<String?> {
        override fun invoke(): String? {
            return AppConfig.versionInfo.appKey?: ""
        }
    }

    private object SdkVersionProvider : Function0<String?> {
        override fun invoke(): String? {
            // A fixed constant, so a blank sdkVersion is always replaced by the same value.
            return "4.4.7.16"
        }
    }

    private object AppIdProvider : Function0<String?> {
        override fun invoke(): String? {
            return AppConfig.versionInfo.appId()
        }
    }

    /**
     * Reads the same networkStatus and networkInfo as NetworkStatusProvider, but formats them with
     * formatNetworkType.
     */
    private object NetworkTypeProvider : Function0<String?> {
        override fun invoke(): String? {
            return ValueFormatter.formatNetworkType(
                PrivacyInformation.getInstance().networkStatus,
                PrivacyInformation.getInstance().networkInfo
            )
        }
    }

    private object PrivacyInfoUserProvider : Function0<String?> {
        override fun invoke(): String? {
            return PrivacyInformation.getInstance().privacyInfoUser?: ""
        }
    }

    private object PrivacyInfoProvider : Function0<String?> {
        override fun invoke(): String? {
            return PrivacyInformation.getInstance().privacyInfo?: ""
        }
    }

    private object AppChannelProvider : Function0<String?> {
        override fun invoke(): String? {
            return AppConfig.versionInfo.channel?: ""
        }
    }

    /**
     * Reads the same inputs as NetworkTypeProvider, formatted by formatNetworkStatus instead.
     */
    private object NetworkStatusProvider : Function0<String?> {
        override fun invoke(): String? {
            return ValueFormatter.formatNetworkStatus(
                PrivacyInformation.getInstance().networkStatus,
                PrivacyInformation.getInstance().networkInfo
            )
        }
    }
}
