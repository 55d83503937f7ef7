package unnamed

/** Builds the local URL for (origin URL, proxy route, byte range or null, manifest identity). */
typealias UrlRewriter = (String, String, String?, String) -> String

/** What a proxy token stands for: the route it takes and the origin URL it fetches. */
data class CachedResponse(val path: String, val originUrl: String, val etag: String?, val lastModified: String?)

data class TaskSnapshot(val task: HttpProxySession, val completed: Boolean)

data class RemovedTask(val task: HttpProxySession, val wasActive: Boolean)
