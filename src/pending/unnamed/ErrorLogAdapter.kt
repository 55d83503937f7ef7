package unnamed

import android.util.Log

/**
 * 只放行 ERROR 和 INFO 级别日志的适配器
 */
class ErrorLogAdapter(formatStrategy: GE) : st(formatStrategy) {
    /**
     * WARN, DEBUG, VERBOSE and ASSERT all return false.
     */
    override fun a(priority: Int, tag: String?): Boolean {
        return priority == Log.ERROR ||
            priority == Log.INFO
    }
}
