/*
 * Adds a millisecond timestamp "nonce" to every outgoing OkHttp request and logs the request's
 * original parameters. For GET it appends the nonce as a query parameter. For POST it rebuilds
 * either the form body or the JSON body with the nonce added. It then sends the nonce again as a
 * header. Any exception inside the try leaves the builder as modified so far, and the request is
 * still sent.
 */
package unnamed

import android.util.Log
import java.util.HashMap
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

class NonceSigningInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val request = original.newBuilder()
        try {
            request.addHeader("Content-Type", "application/json; charset=UTF-8")
            // The same value goes into the URL or body and the header, so both always match.
            val nonce = System.currentTimeMillis()
            val paramsMap: MutableMap<String, Any> = HashMap()
            val originParamsMap: MutableMap<String, Any> = HashMap()
            paramsMap["nonce"] = nonce
            originParamsMap["nonce"] = nonce
            val method = original.method
            if ("GET" == method) {
                val urlBuilder = original.url.newBuilder()
                val httpUrl = urlBuilder.build()
                for (key in httpUrl.queryParameterNames) {
                    // Only the first value of a repeated key is kept, and a key with no value is
                    // logged as "null".
                    originParamsMap[key] = httpUrl.queryParameter(key).toString()
                }
                // Appended after the existing parameters; an existing "nonce" query parameter is
                // not replaced, so the URL ends up with two.
                urlBuilder.addQueryParameter("nonce", nonce.toString())
                request.url(urlBuilder.build())
                Log.d("请求参数接口", original.url.toString())
                Log.d("请求参数", originParamsMap.toString())
            } else if ("POST" == method) {
                if (original.body is FormBody) {
                    val oldFormBody = original.body as FormBody?
                    var i = 0
                    val size = oldFormBody!!.size
                    while (i < size) {
                        originParamsMap[oldFormBody.encodedName(i)] = oldFormBody.encodedValue(i)
                        i++
                    }
                    val formBody = FormBody.Builder()
                    // 保留原有表单字段
                    for (j in 0 until size) {
                        // addEncoded copies the already-encoded pairs, so they are not
                        // percent-encoded a second time.
                        formBody.addEncoded(oldFormBody.encodedName(j), oldFormBody.encodedValue(j))
                    }
                    formBody.add("nonce", nonce.toString())
                    request.post(formBody.build())
                    Log.d("请求参数接口", original.url.toString())
                    Log.d("请求参数", originParamsMap.toString())
                } else {
                    val originalBody = original.body
                    if (originalBody != null) {
                        val buffer = Buffer()
                        originalBody.writeTo(buffer)
                        val str = buffer.readUtf8()
                        // An empty body is sent unchanged, with no nonce in it.
                        if (str.isNotEmpty()) {
                            // A body that is not a JSON object throws here, which skips the rest
                            // of the try, including the nonce header.
                            val json = JSONObject(str)
                            val iterator = json.keys()
                            while (iterator.hasNext()) {
                                val key = iterator.next()
                                originParamsMap[key] = json.getString(key)
                            }
                            // Overwrites any "nonce" key already in the body and stores it as a
                            // number.
                            json.put("nonce", nonce)
                            request.post(
                                json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                            )
                            Log.d("请求参数接口", original.url.toString())
                            Log.d("请求参数", originParamsMap.toString())
                        }
                    }
                }
            }
            // paramsMap only ever holds "nonce", so this adds exactly one header.
            for ((key, value) in paramsMap) {
                request.addHeader(key, value.toString())
            }
        } catch (e: Exception) {
        }
        return chain.proceed(request.build())
    }
}
