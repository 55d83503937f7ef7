/*
 * Lazily creates one started PlaybackCoordinator on the application context, with double-checked
 * locking on the volatile field so concurrent callers get the same one.
 */
package unnamed

import android.content.Context
import com.lorviro.playbacksession.PlaybackCoordinator

object SessionHolder {
    @Volatile @JvmField var instance: PlaybackCoordinator? = null
    fun getSession(context: Context): PlaybackCoordinator {
        return instance ?: synchronized(this) {
            instance ?: PlaybackCoordinator(context.applicationContext).also {
                it.start()
                instance = it
            }
        }
    }
}
