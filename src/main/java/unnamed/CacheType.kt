package unnamed

/** The play cache's providers; each keeps its files in its own directory under the business key. */
enum class CacheType(val dirName: String) {
    FN_CACHE("fncache"),
    FN_CACHE_HTTP_PROXY("fncache_http_proxy");

    companion object {
        /** The business key that the channel handler uses when Dart gives none. */
        @JvmField
        val COMMON = BusinessKey("common")
    }
}

class BusinessKey(val key: String)
