package unnamed

import android.content.Context
import java.io.File

/** The FN_CACHE_HTTP_PROXY provider. Its loopback server is not in yet, so the origin URL is played. */
class HttpProxyCache : FileCacheProvider {
    override fun resolve(
        context: Context,
        url: String,
        cacheKey: String,
        requestHeaders: Map<String, String>?,
        cacheDir: File,
        maxSize: Long,
        chunkSize: Int,
    ): String = url

    override fun release() {}
}
