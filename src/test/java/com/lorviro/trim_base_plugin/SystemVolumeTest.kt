/*
 * Checks the system-volume method channel and its event channel against STREAM_MUSIC. Volume
 * travels as the stream index divided by the stream's maximum, which reads as 15 here. Changes
 * signalled by the volume broadcast are pushed to Dart until Dart cancels the event stream.
 */
package com.lorviro.trim_base_plugin

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.EngineCache

@RunWith(RobolectricTestRunner::class)
class SystemVolumeTest {
    private val channel = "com.lorviro.trim_base_plugin/system_volume"

    @Test
    fun volumeIsReadSetAndSentToDartUntilItCancels() {
        // The plugin keeps the context of the app that made the engine: start on one made for this test's app.
        EngineCache.get()?.destroy()
        FlutterEngineCache.getInstance().remove(EngineCache.ENGINE_ID)
        val app = AppStartTest.startLauncher().application
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Starts at index 7, so getVolume should give 7/15, about 0.467.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val dart = FakeDart()
        // Subscribing collects every event the plugin emits into this list.
        val events = dart.listen("${channel}_events")
        fun volumeChangesTo(index: Int) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
            // The plugin is expected to react to this broadcast action and then read the stream
            // level again.
            app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(7 / 15.0, dart.invoke(channel, "getVolume"))
        dart.invoke(channel, "setVolume", mapOf("volume" to 1)) // Dart sends 1.0 as an int
        // A volume of 1 maps to the maximum index, 15.
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        volumeChangesTo(3)
        // The list starts with 1.0, the level left by setVolume. The broadcast for index 3 then
        // adds 3/15 = 0.2.
        assertEquals(listOf(1.0, 3 / 15.0), events)

        // After cancel, the change to 5 must add no event.
        dart.invoke("${channel}_events", "cancel")
        volumeChangesTo(5)
        assertEquals(2, events.size)
    }
}
