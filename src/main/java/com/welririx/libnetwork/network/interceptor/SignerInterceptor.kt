/*
 * Attaches an authx header to each request, built from a random nonce, the current time and a sign
 * string returned by the native platformCalcSign. The sign input map holds the encoded path, the
 * request's parameter text, the nonce, the timestamp and apiKey; getRequestParamContent supplies
 * that parameter text.
 */
package com.welririx.libnetwork.network.interceptor

import kotlin.random.Random
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class SignerInterceptor(var apiKey: String) : Interceptor {

    init {
        // The native library has to be loaded before platformCalcSign can run, so creating an
        // instance throws UnsatisfiedLinkError if the library can't be found.
        System.loadLibrary("sskit-native")
    }

    external fun platformCalcSign(params: Map<String, String>): String?

    override fun intercept(chain: Interceptor.Chain): Response {
         var request: Request = chain.request()
        val path = request.url.encodedPath
        val paramContent = getRequestParamContent(request)
        // Six-digit nonce: the upper bound of nextInt is exclusive, so values run from 100000 to
        // 999999.
        val nonce = Random.nextInt(100000, 1000000)
        if (null != paramContent) {
            val timestamp = System.currentTimeMillis()
            val signKeyValuePairs = hashMapOf<String, String>()
            signKeyValuePairs["path"] = path
            signKeyValuePairs["paramContent"] = paramContent
            signKeyValuePairs["nonce"] = nonce.toString()
            signKeyValuePairs["timestamp"] = timestamp.toString()
            signKeyValuePairs["apiKey"] = apiKey
            // Header reads nonce=N&timestamp=T&sign=S; a null sign is written as the text "null".
            var authx = "nonce=$nonce&timestamp=$timestamp&sign=${platformCalcSign(signKeyValuePairs)}"
            request = request.newBuilder()
                .header("authx", authx)
                .build()
        }

        return chain.proceed(request)
    }

    private fun getRequestParamContent(request: Request): String? {
        val paramContent: String
        if (request.method.equals("get", true)) {
            val url = request.url
            // Names are sorted so the text doesn't depend on URL order; for example, ?b=2&a=1
            // gives a=1&b=2.
            paramContent = url.queryParameterNames
                .sorted()
                .joinToString(
                    separator = "&",
                    transform = { "$it=" + url.queryParameter(it) })
        } else {
            val buffer = Buffer()
            request.body?.apply {
                this.writeTo(buffer)
            }
            paramContent = buffer.readUtf8()
        }
        return paramContent
    }
}
