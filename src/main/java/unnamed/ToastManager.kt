/*
 * Shows toast dialogs requested over a Flutter channel, keyed by uuid, each with an optional
 * button countdown and auto-dismiss timer. init creates the platform API used for callbacks and
 * registers the singleton as the PluginService handler; before init, callbacks to Dart are
 * skipped. The entry map is concurrent and every dialog change is posted to the main looper, so
 * requests can come from other threads. Each ToastEntry owns its dialog and two Handler runnables,
 * and removes itself from the map when its button is pressed or its timer fires.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lorviro.trim_common_plugin.widget.ToastDialog
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

internal class ToastManager private constructor() : PluginService {
    private val toasts = ConcurrentHashMap<String, ToastEntry>()
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private val INSTANCE = ToastManager()

        fun getInstance(): ToastManager = INSTANCE

        private var channel: PlatformToastFlutterApi? = null

        private var appContext: Context? = null

        fun initContext(context: Application) {
            appContext = context
        }

        fun init(binaryMessenger: BinaryMessenger) {
            channel = PlatformToastFlutterApi(binaryMessenger)
            PluginService.setUp(binaryMessenger, getInstance())
        }
    }

    override fun show(settings: ToastSettings) {
        // Settings without a uuid are dropped, and a repeated uuid overwrites the map slot with
        // the newer entry.
        val uuid = settings.uuid ?: return
        val entry = ToastEntry(settings)
        toasts[uuid] = entry
        entry.show()
    }

    override fun replace(settings: ToastSettings) {
        // Clears all current toasts before showing the new one.
        dismissAll()
        show(settings)
    }

    override fun dismiss(uuid: String) {
        toasts[uuid]?.hide()
        toasts.remove(uuid)
    }

    override fun dismissAll() {
        toasts.values.forEach {
            it.hide()
        }
        toasts.clear()
    }

    private fun toGravity(gravity: Gravity?): Int {
        // A null gravity also maps to CENTER.
        return when (gravity) {
            Gravity.TOP -> android.view.Gravity.TOP
            Gravity.CENTER -> android.view.Gravity.CENTER
            Gravity.BOTTOM -> android.view.Gravity.BOTTOM
            else -> android.view.Gravity.CENTER
        }
    }

    inner class ToastEntry(
        val settings: ToastSettings
    ) {
        private var dialog: ToastDialog? = null
        /**
         * The value -1 marks no countdown, and startCountdown ignores any value at or below zero.
         */
        private var remainingSeconds: Long = settings.countdown ?: -1
        private var countdownTask: Runnable? = null
        private var dismissTask: Runnable? = null

        fun show() {
            mainHandler.post { showDialog() }
        }

        fun hide() {
            cancelCountdown()
            cancelAutoDismiss()
            mainHandler.post { dismissDialog() }
        }

        fun refreshText() {
            mainHandler.post { updateText() }
        }

        fun startCountdown() {
            // This guard keeps a second call from starting a parallel ticker.
            if (countdownTask != null || remainingSeconds <= 0) return
            // Ticks run a second apart: with countdown 3 the label reads 3s, then 2s, then 1s, and
            // at 0 it shows the plain message and Dart receives onCountdownEnd.
            countdownTask = object : Runnable {
                override fun run() {
                    remainingSeconds--
                    refreshText()
                    if (remainingSeconds > 0) {
                        mainHandler.postDelayed(this, 1000)
                    } else {
                        // countdown ended
                        ToastManager.channel?.onCountdownEnd(settings) {}
                    }
                }
            }
            mainHandler.postDelayed(countdownTask!!, 1000)
        }

        fun cancelCountdown() {
            countdownTask?.let { mainHandler.removeCallbacks(it) }
            countdownTask = null
        }

        private fun cancelAutoDismiss() {
            dismissTask?.let { mainHandler.removeCallbacks(it) }
            dismissTask = null
        }

        private fun showDialog() {
            // Without a top activity no dialog is made, yet the entry stays in the map until it is
            // dismissed.
            val activity = ActivityStackTracker.instance.getTopActivity(true) ?: return
            val gravity = toGravity(settings.gravity)
            dialog = ToastDialog(
                activity,
                settings.title,
                settings.message,
                gravity,
                {
                    // A button press stops both timers, tells Dart, drops the entry and closes the
                    // dialog.
                    cancelCountdown()
                    cancelAutoDismiss()
                    ToastManager.channel?.onPressedButton(settings) {}
                    settings.uuid?.let { toasts.remove(it) }
                    dialog?.dismiss()
                },
            )

            // One extra second is added, so autoDismissSeconds 5 gives (5+1)*1000 = 6000 ms; a
            // null or non-positive value yields Int.MAX_VALUE, meaning no auto-dismiss.
            val duration = settings.autoDismissSeconds
                ?.takeIf { it > 0 }?.let { (it + 1).toInt() * 1000 } ?: Int.MAX_VALUE

            dialog?.show()
            refreshText()
            if ((settings.countdown ?: 0) > 0) startCountdown()

            if (duration != Int.MAX_VALUE) {
                dismissTask = Runnable { dismissAndRemove() }.also { mainHandler.postDelayed(it, duration.toLong()) }
            }
        }

        private fun dismissDialog() {
            dialog?.dismiss()
        }

        private fun dismissAndRemove() {
            cancelCountdown()
            dialog?.dismiss()
            // The two-argument remove deletes the slot only if it still holds this entry, so a
            // newer toast with the same uuid survives.
            settings.uuid?.let { toasts.remove(it, this) }
        }

        private fun updateText() {
            dialog?.let { toast ->
                try {
                    // With message OK and 4 seconds left the button reads "OK( 4s )"; otherwise it
                    // shows the bare message, or empty text for null.
                    if (remainingSeconds > 0 && !settings.message.isNullOrEmpty()) {
                        val newText = "${settings.message}( ${remainingSeconds}s )"
                        toast.setButtonText(newText)
                    } else {
                        toast.setButtonText(settings.message ?: "")
                    }
                } catch (_: Throwable) {
                    // ignored
                }
            }
        }
    }
}
