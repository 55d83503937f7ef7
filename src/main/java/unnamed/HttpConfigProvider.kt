package unnamed

import android.content.Context

/** The app's context and whether the app is in the foreground, for the network code. */
object HttpConfigProvider {
    private lateinit var context: Context

    @Volatile
    private var foreground = false

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context = context

    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
    }
}
