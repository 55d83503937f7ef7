/*
 * Merges common parameters from a provider into each request: GET requests get them as query
 * parameters, form bodies as extra fields and JSON bodies as extra top-level keys. intercept picks
 * the provider (the constructor argument, else the shared RequestParamProviders.provider), drops
 * blank values and skips the rewrite when none remain. addParams then chooses the path by method
 * and body type. In every path a key already on the request is kept and the provider's value for
 * it is ignored.
 */
package com.welririx.libnetwork.network.interceptor

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

/**
 * @param paramProvider 可自己传参覆盖
 */
class RequestInterceptor(private val paramProvider: RequestParamProvider? = null) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val provider = paramProvider ?: RequestParamProviders.provider
        val validParams = provider.params()
            .filter {
                !it.value.isBlank()
            }
        if (validParams.isEmpty()) {
            return chain.proceed(chain.request())
        }
        return chain.proceed(addParams(chain.request(), validParams))
    }

    private fun addParams(request: Request, params: Map<String, String>): Request {
        return if (request.method.equals("GET", true)) {
            addQueryParams(request, params)
        } else {
            when (request.body) {
                is FormBody -> addFormParams(request, params)
                // A non-GET request without a body passes through unchanged.
                null -> request
                else -> addJsonParams(request, params)
            }
        }
    }

    private fun addQueryParams(request: Request, params: Map<String, String>): Request {
        val urlBuilder = request.url.newBuilder()
        params.forEach { (key, value) ->
            if (request.url.queryParameter(key) == null) {
                urlBuilder.addQueryParameter(key, value)
            }
        }
        return request.newBuilder()
            .url(urlBuilder.build())
            .build()
    }

    private fun addFormParams(request: Request, params: Map<String, String>): Request {
        val originalFormBody = request.body as FormBody
        val formBuilder = FormBody.Builder()
        val originalKeySet = mutableSetOf<String>()
        // Copies the existing fields in their order and records their names so provider keys can't
        // duplicate them; value() gives decoded text, which Builder.add encodes again.
        for (i in 0 until originalFormBody.size) {
            val name = originalFormBody.name(i)
            originalKeySet.add(name)
            formBuilder.add(name, originalFormBody.value(i))
        }
        params.forEach { (key, value) ->
            if (!originalKeySet.contains(key)) {
                formBuilder.add(key, value)
            }
        }
        return request.newBuilder()
            .method(request.method, formBuilder.build())
            .build()
    }

    private fun addJsonParams(request: Request, params: Map<String, String>): Request {
        var newRequest = request
        request.body?.apply {
            val mediaType = this.contentType()
            // Only bodies whose media subtype contains json are rewritten; application/json or
            // application/vnd.api+json match, while text/plain is left as it is.
            if (mediaType?.subtype?.contains("json", true) == true) {
                try {
                    val buffer = Buffer()
                    this.writeTo(buffer)
                    val requestContent: String = buffer.readUtf8()
                    if (!requestContent.isBlank()) {
                        val jsonObject = JSONObject(requestContent)
                        params.forEach { (key, value) ->
                            if (!jsonObject.has(key)) {
                                jsonObject.put(key, value)
                            }
                        }
                        newRequest = request.newBuilder()
                            .method(
                                request.method,
                                jsonObject.toString().toRequestBody(mediaType.toString().toMediaTypeOrNull())
                            )
                            .build()
                    }
                } catch (e: Exception) {
                    // the original request is kept if the body can't be parsed as JSON
                }
            }
        }
        return newRequest
    }

}
