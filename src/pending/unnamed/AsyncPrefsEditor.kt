/*
 * Wraps a nullable SharedPreferences.Editor. The put methods chain onto it, and commit hands the
 * write to MainThread.runOnBackground as a CommitTask. With a null editor every call does nothing.
 */
package unnamed

import android.content.SharedPreferences

class AsyncPrefsEditor(private val editor: SharedPreferences.Editor?) {
    fun putInt(key: String, value: Int): AsyncPrefsEditor {
        editor?.putInt(key, value)
        return this
    }

    fun putLong(key: String, value: Long): AsyncPrefsEditor {
        editor?.putLong(key, value)
        return this
    }

    fun commit(): Boolean {
        if (editor != null) {
            MainThread.runOnBackground(CommitTask(editor))
        }
        // Returns true before the write runs, whatever its outcome, so callers never see a failed
        // commit.
        return true
    }

    fun apply() {
        commit()
    }

    private inner class CommitTask(private val editor: SharedPreferences.Editor) : Runnable {
        override fun run() {
            try {
                editor.commit()
            } catch (exception: Exception) {
                ReplayLogger.e(TAG, exception)
            }
        }
    }

    private companion object {
        private const val TAG = "RMonitor_common_AsyncSPEditor"
    }
}
