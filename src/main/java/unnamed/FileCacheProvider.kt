package unnamed

import android.content.Context
import java.io.File

/** A play cache provider: turns an origin URL into the URL the player opens. */
interface FileCacheProvider {
    fun resolve(
        context: Context,
        url: String,
        cacheKey: String,
        requestHeaders: Map<String, String>?,
        cacheDir: File,
        maxSize: Long,
        maxTaskCount: Int,
    ): String

    fun release()

    fun init() {}

    fun start() {}

    fun stop() {}
}
