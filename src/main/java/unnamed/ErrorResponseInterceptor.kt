/*
 * Logs each response's request URL and body at debug level, then returns a copy of the response
 * whose body is rebuilt from the string it read, because reading consumes the original body. If
 * logging or building the new body throws, a BaseResponse string with code 500 takes its place.
 */
package unnamed

import android.util.Log
import com.welririx.libnetwork.network.BaseResponse
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 打印接口返回数据，并用读取出的内容重建响应体
 */
class ErrorResponseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.body != null) {
            // This reads the whole body into memory; it sits outside the try, so a read error
            // propagates to the caller.
            val jsonStr = response.body?.string()
            return response.newBuilder()
                .body(try {
                    Log.d("数据返回接口", "${request.url}")
                    Log.d("数据返回", "$jsonStr")
                    jsonStr?.toResponseBody(null)
                } catch (e: Exception) {
                    BaseResponse<Any>().copy(code = 500, message = "服务器异常！").toString().toResponseBody(null)
                }).build()
        }
        // A response with no body passes through unchanged.
        return response
    }
}
