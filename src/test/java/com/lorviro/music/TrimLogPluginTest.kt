/*
 * Robolectric tests of plugin channels on the engine that the launcher starts. They cover
 * SystemApi answers and the Dart log API writing to logcat and to logs/trim.log. They also cover
 * route state on an engine created after the first one is destroyed.
 */
package com.lorviro.music

import android.util.Log
import io.flutter.embedding.engine.FlutterEngineCache
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import unnamed.EngineCache
import unnamed.PlatformRouteSettings
import unnamed.PlatformRouteType
import unnamed.RouteObserverManager
import unnamed.RouteMessageCodec

@RunWith(RobolectricTestRunner::class)
class TrimLogPluginTest {
    private lateinit var dart: FakeDart

    @Before
    fun start() {
        AppStartTest.startLauncher()
        dart = FakeDart()
    }

    @Test
    fun systemApiAnswersOutsideHarmonyOs() {
        // Outside HarmonyOS the version is expected as an empty string and isHarmonyOs as false,
        // each inside a one-element reply list.
        assertEquals(listOf(""), dart.send("dev.flutter.pigeon.trim_common_plugin.SystemApi.fetchHwVersion", null))
        assertEquals(listOf(false), dart.send("dev.flutter.pigeon.trim_common_plugin.SystemApi.isHarmonyOs", null))
    }

    @Test
    fun dartLogCallsReachLogcatAndTheAppsLogFile() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "logs/trim.log")
        assertEquals(listOf(null), dart.send("dev.flutter.pigeon.trim_log.TrimLogPigeonApi.i", listOf("Player", "track started")))
        assertEquals(listOf(null), dart.send("dev.flutter.pigeon.trim_log.TrimLogPigeonApi.e", listOf("Player", "decode failed", "EOF")))
        // The file may be written after the reply returns, so the test polls every 20 ms for up to
        // 5 seconds until the error's EOF text appears.
        val deadline = System.currentTimeMillis() + 5000
        while ((!file.exists() || !file.readText().contains("EOF")) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val text = file.readText()
        // The file text is the assertion message, so a failure prints it.
        assertTrue(text, text.lines().any { it.contains("Player") && it.contains("track started") } && text.contains("decode failed"))
        assertTrue(ShadowLog.getLogs().any { it.type == Log.INFO && it.tag.contains("Player") && it.msg.contains("track started") })
    }

    @Test
    fun aNewEngineAfterTheFirstIsDestroyedGetsTheRoutes() {
        // Destroying the engine and removing it from FlutterEngineCache lets the next launch
        // create a new engine, which the new FakeDart wraps.
        EngineCache.get()!!.destroy()
        FlutterEngineCache.getInstance().remove(EngineCache.ENGINE_ID)
        AppStartTest.startLauncher()
        val next = FakeDart()
        val router = "dev.flutter.pigeon.trim_common_plugin.PlatformFlutterRouter"
        next.answer("$router.pushFlutterRoute", RouteMessageCodec) { listOf(null) }
        val shown = PlatformRouteSettings(PlatformRouteType.BINDING_FLUTTER, "u1")
        assertEquals(listOf(null), next.send("dev.flutter.pigeon.trim_common_plugin.RouteListener.didShowRoute", listOf(shown), RouteMessageCodec))
        // The shown route is expected to be stored, and the page opened next is expected to push
        // exactly once through the new engine.
        assertEquals(shown, RouteObserverManager.currentRoute)
        AppStartTest.openPage("albums")
        assertEquals(1, next.received["$router.pushFlutterRoute"]?.size)
    }
}
