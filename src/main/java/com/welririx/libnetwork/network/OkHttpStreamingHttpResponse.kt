/*
 * Wraps an OkHttp Response as a StreamingHttpResponse, snapshotting status, URL, length and
 * headers at construction; close() releases the response.
 */
package com.welririx.libnetwork.network

import okhttp3.Response
import java.io.InputStream

internal class OkHttpStreamingHttpResponse(
    private val response: Response,
) : StreamingHttpResponse {
    override val code: Int = response.code
    override val isSuccessful: Boolean = response.isSuccessful
    override val requestUrl: String = response.request.url.toString()

    /**
     * A negative body length means unknown, so the Content-Length header is tried next, then -1.
     */
    override val contentLength: Long =
        response.body?.contentLength()?.takeIf { it >= 0L } ?: response.header("Content-Length")?.toLongOrNull() ?: -1L

    override val headers: Map<String, String> =
        buildMap {
            for (name in response.headers.names()) {
                // Repeated headers collapse to one value per name, the last one OkHttp returns.
                put(name, response.header(name).orEmpty())
            }
        }

    override val bodyStream: InputStream? = response.body?.byteStream()

    override fun header(name: String): String? = response.header(name)

    override fun close() {
        response.close()
    }
}
