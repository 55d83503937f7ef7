/*
 * Wraps AndroidLogAdapter with the given FormatStrategy so that warning, debug and verbose
 * messages are dropped whatever the tag.
 */
package unnamed

import android.util.Log
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.FormatStrategy

/**
 * 只放行 ERROR 和 INFO 级别日志的适配器
 */
class ErrorLogAdapter(formatStrategy: FormatStrategy) : AndroidLogAdapter(formatStrategy) {
    override fun isLoggable(priority: Int, tag: String?): Boolean {
        return priority == Log.ERROR ||
            priority == Log.INFO
    }
}
