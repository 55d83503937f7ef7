/*
 * Checks that startKeepAlive, sent over the pigeon channel with an upload entity, starts a service
 * that the manifest declares and that goes to the foreground with an "Uploading" notification.
 * cancelKeepAlive then stops that same service component.
 */
package com.lorviro.trim_base_plugin

import android.app.Notification
import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.KeepAliveEntity
import unnamed.KeepAliveEntityCodec

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val api = "dev.flutter.pigeon.trim_base_plugin.HostKeepAliveApi"

    @Test
    fun startKeepAliveRunsTheForegroundServiceWithItsNotificationUntilCancelled() {
        val context = AppStartTest.startLauncher().application
        val app = shadowOf(context)
        val dart = FakeDart()

        // A void pigeon method replies with a one-element list holding null.
        assertEquals(listOf(null), dart.send("$api.startKeepAlive", listOf(KeepAliveEntity(isUpload = true, isDone = false)), KeepAliveEntityCodec))
        // Robolectric only records the start intent. The service is therefore built below from
        // that intent and its start command is run by hand.
        val started = app.nextStartedService
        // resolveService finds the service only if the manifest declares it, so a missing
        // declaration fails here.
        assertNotNull("declared in the manifest", context.packageManager.resolveService(started, 0))
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // An entity with isUpload set and isDone unset gives this title.
        assertEquals("Uploading", notification.extras.getString(Notification.EXTRA_TITLE))

        assertEquals(listOf(null), dart.send("$api.cancelKeepAlive", null, KeepAliveEntityCodec))
        // The stopped service must be the same component that was started.
        assertEquals(started.component, app.nextStoppedService.component)
    }
}
