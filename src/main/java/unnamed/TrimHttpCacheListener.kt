package unnamed

import com.welririx.libnetwork.network.cache.DataUpdateListener

/**
 * DataHelper's cache reads and writes, forwarded to Dart. Each callback runs once, also when the
 * call fails (null or false), so DataHelper never waits forever.
 */
@Suppress("UNCHECKED_CAST")
class TrimHttpCacheListener(private val cacheApi: TrimHttpCacheApi) : DataUpdateListener {
    override fun readCache(api: String, params: Map<String, Any>?, isUserData: Boolean, cacheName: String?, tag: String?, callback: (String?) -> Unit) {
        try {
            cacheApi.readCache(api, params as Map<String?, Any?>?, isUserData, cacheName ?: "", tag) { callback(it.getOrNull()) }
        } catch (exception: Exception) {
            callback(null)
        }
    }

    override fun writeCache(api: String, params: Map<String, Any>?, isUserData: Boolean, jsonString: String?, cacheName: String?, tag: String?, callback: (Boolean) -> Unit) {
        try {
            cacheApi.writeCache(api, params as Map<String?, Any?>?, isUserData, jsonString ?: "", cacheName ?: "", tag) { callback(it.getOrDefault(false)) }
        } catch (exception: Exception) {
            callback(false)
        }
    }
}
