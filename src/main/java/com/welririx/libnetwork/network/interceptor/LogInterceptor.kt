/*
 * Builds an OkHttp logging interceptor whose logger ignores every message it receives.
 */
package com.welririx.libnetwork.network.interceptor

import okhttp3.logging.HttpLoggingInterceptor

object LogInterceptor {

    fun httpLoggingInterceptor(): HttpLoggingInterceptor {
        // Log messages are discarded
        return HttpLoggingInterceptor { message ->
        }
    }

}
