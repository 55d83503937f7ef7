/*
 * Sends GlobalEvents from Dart over the pigeon fire channel and checks that EventBus hands each
 * one only to listeners of its type. After a listener unsubscribes, it gets none.
 */
package unnamed

import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalEventTest {
    @Test
    fun eventFiredFromDartReachesItsSubscribersOnly() {
        AppStartTest.startLauncher()
        val received = mutableListOf<GlobalEvent>()
        val listener = object : EventBus.Listener {
            override fun onEvent(event: GlobalEvent) {
                received.add(event)
            }
        }
        EventBus.subscribe("app_resumed", listener)
        val channel = "dev.flutter.pigeon.trim_base_plugin.GlobalEventBusSender.fire"
        // The payload holds a Long and a list, so both must survive GlobalEventCodec.
        val event = GlobalEvent("app_resumed", mapOf("at" to 12L, "tags" to listOf("a")))

        assertEquals(listOf(null), FakeDart().send(channel, listOf(event), GlobalEventCodec))
        // No listener is subscribed to app_paused, so nothing more is received.
        FakeDart().send(channel, listOf(GlobalEvent("app_paused", null)), GlobalEventCodec)
        assertEquals(listOf(event), received)

        EventBus.unsubscribe("app_resumed", listener)
        // After unsubscribing, the same event no longer reaches the listener.
        FakeDart().send(channel, listOf(event), GlobalEventCodec)
        assertEquals(1, received.size)
    }
}
