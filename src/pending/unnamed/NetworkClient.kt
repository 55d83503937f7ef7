/*
 * Holds one lazily created HttpUtil and forwards service creation and request execution to it. On
 * first use it is configured with the context from HttpConfigProvider, a fixed host configuration
 * and two interceptors.
 */
package unnamed

import com.welririx.libnetwork.network.HttpUtil

internal object NetworkClient {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still build only one
     * instance.
     */
    private val mHttpUtil by lazy { createHttpUtil() }

    private fun createHttpUtil() = HttpUtil().apply {
        init(
            HttpConfigProvider.getContext(),
            HttpUtil.HttpConfig(
                "https://event.vendor.example",
                "event.vendor.example",
                false,
                "<APP_KEY>"
            ),
            arrayOf(
                NonceSigningInterceptor(),
                ErrorResponseInterceptor()
            )
        )
    }

    fun <T : Any> createService(apiService: Class<T>) = mHttpUtil.create(apiService)

    fun <T> requestNetwork(
        requestResponse: suspend () -> T,
        onError: (Int, String) -> Unit,
        onSuccess: (T) -> Unit
    ) {
        mHttpUtil.requestNetwork(requestResponse, onError, onSuccess)
    }
}
