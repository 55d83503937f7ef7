/*
 * Creates one playback coordinator channel each time the plugin is attached to an engine, and
 * tears it down on detach.
 */
package com.lorviro.playbacksession

import io.flutter.embedding.engine.plugins.FlutterPlugin
import unnamed.PlaybackCoordinatorChannel

/** The playback-session Flutter plugin: its coordinator channel lives while it is attached. */
class PlaybackSessionPlugin : FlutterPlugin {
    private var channel: PlaybackCoordinatorChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = PlaybackCoordinatorChannel().also { it.setUp(binding.applicationContext, binding.binaryMessenger) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Teardown uses the messenger from the detach binding, and clearing the field lets a later
        // attach start a new channel.
        channel?.teardown(binding.binaryMessenger)
        channel = null
    }
}
