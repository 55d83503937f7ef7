/*
 * Rewrites and inspects HLS playlists so that the URLs they reference point at a local proxy.
 * rewritePlaylist works line by line: URI lines are resolved against the playlist URL and passed
 * to the caller's UrlRewriter, tag lines have their URI attributes rewritten the same way, and a
 * byte range from an #EXT-X-BYTERANGE tag carries forward to the next URI line only. parsePlaylist
 * reads a few header tags and counts URI lines into PlaylistInfo, whose refreshDelayMillis tells a
 * caller how long to wait before reloading. Both methods derive the same manifest identity from
 * the URL and raw bytes.
 */
package unnamed

import java.net.URI

internal class PlaylistProxyRewriter {
    fun rewritePlaylist(data: ByteArray, playlistUrl: String, proxyUrl: UrlRewriter): ByteArray {
        val text = String(data, Charsets.UTF_8)
        // An unparsable playlist URL leaves nothing to resolve against, so the original bytes are
        // returned untouched.
        val baseUri = runCatching { URI(playlistUrl) }.getOrElse { return data }
        // Computed once from the unmodified bytes and passed to every rewrite call, so all URLs
        // from one playlist share one identity.
        val identity = computeHash(data, playlistUrl)
        var pendingByteRange: String? = null
        return text.split(*charArrayOf()).joinToString("\n") { line ->
            val trimmed = line.trim()
            when {
                // Blank lines are kept as they were, whitespace included.
                trimmed.isEmpty() -> line
                trimmed.startsWith("#") -> {
                    parseByteRangeTag(trimmed)?.let { pendingByteRange = it }
                    // Tags are matched on the trimmed text, but the original line is rewritten, so
                    // its indentation is kept.
                    rewriteUriAttributes(line, baseUri, identity, proxyUrl)
                }
                else -> {
                    val resolved = resolveHttpUrl(baseUri, trimmed)
                    // 字节范围只作用于紧随其后的一个分段
                    val byteRange = pendingByteRange
                    // Cleared before use, so a range never carries over to a later segment, even
                    // when this line does not resolve to an http(s) URL.
                    pendingByteRange = null
                    resolved?.let {
                        val proxyPath = proxyPathFor(it)
                        // The rewriter receives the absolute URL, the proxy path, the byte range
                        // or null, and the manifest identity, and its result replaces the whole
                        // line.
                        proxyUrl(it, proxyPath, byteRange, identity)
                    } ?: line
                }
            }
        }.toByteArray(Charsets.UTF_8)
    }
    fun parsePlaylist(data: ByteArray, playlistUrl: String): PlaylistInfo {
        // A repeated tag overwrites the earlier value, so the last occurrence wins; a number that
        // fails to parse sets its field to null.
        var ended = false
        var type: String? = null
        var sequence: Long? = null
        var duration: Double? = null
        var segments = 0
        String(data, Charsets.UTF_8).lineSequence().forEach { source ->
            val line = source.trim()
            when {
                line.isEmpty() -> Unit
                line == "#EXT-X-ENDLIST" -> ended = true
                line.startsWith("#EXT-X-PLAYLIST-TYPE:") -> type = line.substringAfter(":").trim()
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    sequence = line.substringAfter(":").trim().toLongOrNull()
                line.startsWith("#EXT-X-TARGETDURATION:") ->
                    duration = line.substringAfter(":").trim().toDoubleOrNull()
                // Every line that is neither blank nor a tag counts, so in a master playlist the
                // variant URIs are counted too.
                !line.startsWith("#") -> segments += 1
            }
        }
        // manifestIdentity equals the identity rewritePlaylist passes for the same bytes and URL.
        return PlaylistInfo(
            isEndList = ended,
            playlistType = type,
            mediaSequence = sequence,
            targetDurationSeconds = duration,
            segmentCount = segments,
            manifestIdentity = computeHash(data, playlistUrl),
        )
    }

    private fun rewriteUriAttributes(
        line: String,
        baseUri: URI,
        manifestIdentity: String,
        rewrite: UrlRewriter,
    ): String {
        // A BYTERANGE attribute on the tag, as on an #EXT-X-MAP line, applies to every URI on that
        // same line; an invalid value gives null.
        val byteRange = byteRangePattern.find(line)?.groupValues?.getOrNull(1)?.let(::toByteRangeHeader)
        // Each URI="..." attribute is replaced; a value that does not resolve to http or https,
        // such as another scheme, is left as written.
        return uriPattern.replace(line) { match ->
            val source = resolveHttpUrl(baseUri, match.groupValues[1])
                ?: return@replace match.value
            val local = rewrite(source, proxyPathFor(source), byteRange, manifestIdentity)
            "URI=\"$local\""
        }
    }

    private fun proxyPathFor(url: String): String {
        val path = runCatching { URI(url).path.orEmpty() }.getOrDefault("").lowercase()
        return if (path.endsWith("")) "/fncache/proxy/playlist" else "/fncache/proxy/resource"
    }

    private fun resolveHttpUrl(baseUri: URI, value: String): String? {
        return runCatching {
            val resolved = baseUri.resolve(value).toString()
            resolved.takeIf { runCatching { URI(resolved).scheme?.lowercase() in setOf("http", "https") }.getOrDefault(false) }
        }.getOrNull()
    }

    private fun parseByteRangeTag(line: String): String? {
        if (!line.startsWith("#EXT-X-BYTERANGE:")) return null
        return toByteRangeHeader(line.removePrefix("#EXT-X-BYTERANGE:"))
    }

    private fun toByteRangeHeader(value: String): String? {
        val values = value.trim().split(*charArrayOf(), limit = 2)
        if (values.size != 2) return null
        val length = values[0].toLongOrNull() ?: return null
        val start = values[1].toLongOrNull() ?: return null
        // Rejects a non-positive length, a negative start, and any range whose end would overflow
        // Long.
        if (length <= 0 || start < 0 || start > Long.MAX_VALUE - length) return null
        // The HTTP Range end is inclusive: a length of 100 at start 200 gives bytes=200-299.
        return "bytes=$start-${start + length - 1}"
    }

    private fun computeHash(bytes: ByteArray, url: String): String = CacheUtils.sha256Hex("$url\n${bytes.toString(Charsets.UTF_8)}")

    data class PlaylistInfo(
        val isEndList: Boolean,
        val playlistType: String?,
        val mediaSequence: Long?,
        val targetDurationSeconds: Double?,
        val segmentCount: Int,
        val manifestIdentity: String,
    ) {
        val isTerminal: Boolean
            get() = isEndList || playlistType.equals("", ignoreCase = true)

        val refreshDelayMillis: Long
            get() {
                // Long.MAX_VALUE serves as a never-refresh delay for a finished playlist.
                if (isTerminal) return Long.MAX_VALUE
                // Half the target duration in milliseconds, with 2 s assumed when it is missing,
                // clamped to 1 to 3 s: 6 s gives 3000, 10 s gives 5000 clamped to 3000, and a
                // missing value gives 1000.
                val delay = (targetDurationSeconds ?: 2.0) / 2.0 * 1000.0
                return delay.toLong().coerceIn(1_000L, 3_000L)
            }
    }

    private companion object {
        /**
         * Captures the quoted attribute value; an empty value does not match.
         */
        val uriPattern = Regex("URI=\"([^\"]+)\"")
        val byteRangePattern = Regex("BYTERANGE=\"([^\"]+)\"")
    }
}
