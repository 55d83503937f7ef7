package com.welririx.libnetwork.network

import java.io.Closeable
import java.io.InputStream

/** An upstream response whose body is read as a stream; closing it frees the connection. */
interface StreamingHttpResponse : Closeable {
    val code: Int
    val isSuccessful: Boolean
    val requestUrl: String
    val contentLength: Long
    val headers: Map<String, String>
    val bodyStream: InputStream?

    fun header(name: String): String?
}
