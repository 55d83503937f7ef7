package com.welririx.libnetwork.network

import java.io.IOException

/** One upstream request, sent by [execute] and stopped by [cancel]. */
interface StreamingHttpCall {
    @Throws(IOException::class)
    fun execute(): StreamingHttpResponse

    fun cancel()
}
