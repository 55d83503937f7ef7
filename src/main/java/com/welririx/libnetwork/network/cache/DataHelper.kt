/*
 * Turns the callback-style cache read and write of one registered DataUpdateListener into blocking
 * calls that return a value. Each call runs the listener on the main thread via MainScope and
 * resumes with what its callback delivers.
 */
package com.welririx.libnetwork.network.cache

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object DataHelper {

    /**
     * Set by setDataUpdateListener; while null, reads answer null and writes false at once.
     */
    private var mDataUpdateListener: DataUpdateListener? = null

    // Blocks the calling thread until the listener reports the result through its callback.
    fun readCache(api: String, params: Map<String, Any>?, isUserData: Boolean, cacheName: String, tag: String?): String? {
        return runBlocking {
            // The listener must call back exactly once: a second resume throws
            // IllegalStateException, and no callback leaves the caller waiting forever.
            suspendCoroutine<String?> { continuation ->
                MainScope().launch {
                    mDataUpdateListener?.readCache(
                        api,
                        params,
                        isUserData,
                        cacheName,
                        tag,
                        { result ->
                            continuation.resume(result)
                        }) ?: continuation.resume(null)
                }
            }
        }
    }

    fun setDataUpdateListener(listener: DataUpdateListener) {
        // A later call replaces the earlier listener.
        this.mDataUpdateListener = listener
    }


    fun writeCache(api: String, params: Map<String, Any>?, isUserData: Boolean, jsonString: String, cacheName: String, tag: String?): Boolean {
        return runBlocking {
            suspendCoroutine<Boolean> { continuation ->
                MainScope().launch {
                    mDataUpdateListener?.writeCache(api, params,isUserData, jsonString, cacheName, tag,{ result ->
                        continuation.resume(result)
                    }) ?: continuation.resume(false)
                }
            }
        }
    }

}
