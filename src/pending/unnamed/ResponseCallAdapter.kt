/*
 * Adapts Retrofit calls by casting the given type to the response type and passing each call to
 * CallDispatcher.dispatch.
 */
package unnamed

import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter

class ResponseCallAdapter(private val type: Any?) : CallAdapter<Any, AdaptedCall> {
    override fun responseType(): Type = type as Type

    override fun adapt(call: Call<Any>): AdaptedCall = CallDispatcher.dispatch(call)
}
