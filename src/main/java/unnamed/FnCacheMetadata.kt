/*
 * Holds a resource's URL, length, content type, range support, ETag and Last-Modified.
 */
package unnamed

data class FnCacheMetadata(
    val url: String,
    val contentLength: Long,
    val contentType: String?,
    val isPartSupport: Boolean,
    val etag: String?,
    val lastModified: String?
)
