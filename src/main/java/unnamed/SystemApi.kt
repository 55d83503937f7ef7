package unnamed

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/** System facts asked from Dart. */
interface SystemApi {
    fun fetchHwVersion(callback: (Result<String>) -> Unit)
    fun isHarmonyOs(callback: (Result<Boolean>) -> Unit)

    companion object {
        /** Sets up `api` to handle the messages through `binaryMessenger`; null removes it. */
        fun setUp(binaryMessenger: BinaryMessenger, api: SystemApi?, messageChannelSuffix: String = "") {
            PigeonResultWrapper.setUpHostApi(
                binaryMessenger, "dev.flutter.pigeon.trim_common_plugin.SystemApi", messageChannelSuffix, StandardMessageCodec.INSTANCE, api,
                mapOf(
                    "fetchHwVersion" to { a, _, done -> a.fetchHwVersion(done) },
                    "isHarmonyOs" to { a, _, done -> a.isHarmonyOs(done) },
                )
            )
        }
    }
}
