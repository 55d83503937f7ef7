/*
 * Relays process-wide start and stop events to one listener by posting each onto the given
 * handler's thread. register adds the observer at most once. The listener is read when the posted
 * task runs, so a listener cleared before then gets nothing.
 */
package com.lorviro.playbacksession

import android.os.Handler
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

internal class ForegroundObserver(
    private val handler: Handler
) : DefaultLifecycleObserver {
    interface ForegroundListener {
        fun onForeground()
        fun onBackground()
    }

    private var registered = false
    private var listener: ForegroundListener? = null

    fun register() {
        if (registered) {
            return
        }
        registered = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    fun setListener(listener: ForegroundListener?) {
        this.listener = listener
    }

    override fun onStart(owner: LifecycleOwner) {
        handler.post {
            val current = listener ?: return@post
            current.onForeground()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        handler.post {
            val current = listener ?: return@post
            current.onBackground()
        }
    }
}
