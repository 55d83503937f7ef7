package com.lorviro.playbacksession

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import unnamed.AudioFocusState

/**
 * Holds media audio focus for the coordinator. Each callback is posted to [handler]: onTransientLoss
 * on a transient loss, onFailed on a permanent loss or a refused request, onRegained when focus
 * comes back.
 */
internal class AudioFocusController(context: Context, private val handler: Handler) {
    interface Listener {
        fun onTransientLoss()
        fun onFailed()
        fun onRegained()
    }

    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private var listener: Listener? = null

    @Volatile
    private var state = AudioFocusState.FAILED

    private val changeListener = AudioManager.OnAudioFocusChangeListener { change -> handler.post { onFocusChange(change) } }

    // Pausing when ducked makes the system report a can-duck loss instead of lowering the volume.
    private val request = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) null else AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(changeListener, handler)
        .build()

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun currentState(): AudioFocusState = state

    /** Asks for focus unless it is held. */
    fun refresh() {
        if (state == AudioFocusState.GRANTED) {
            return
        }
        @Suppress("DEPRECATION")
        val result = if (request == null) {
            audioManager.requestAudioFocus(changeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        } else {
            audioManager.requestAudioFocus(request)
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            state = AudioFocusState.GRANTED
        } else {
            state = AudioFocusState.FAILED
            handler.post { listener?.onFailed() }
        }
    }

    private fun onFocusChange(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                state = AudioFocusState.FAILED
                listener?.onTransientLoss()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                state = AudioFocusState.FAILED
                listener?.onFailed()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                state = AudioFocusState.GRANTED
                listener?.onRegained()
            }
        }
    }
}
