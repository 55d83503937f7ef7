/*
 * Drives the P2P connect plugin from Dart through its pigeon channels and checks that a local
 * tunnel port forwards to a loopback TCP server that upper-cases one line. connectConfig must come
 * before any start call. connectStatus moves from 0 to 1 on start and to 2 once traffic has
 * passed, and stop returns it to 0.
 */
package unnamed

import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class P2PConnectTest {
    private val api = "dev.flutter.pigeon.nas.P2PConnectPlugin"
    private val loopback = InetAddress.getLoopbackAddress()

    /**
     * Replies are lists: a success holds the result, and a failure starts with the exception class
     * name and its text.
     */
    private fun FakeDart.call(method: String, vararg args: Any?) = send("$api.$method", args.toList(), P2PConnectMessageCodec) as List<*>

    /** Echoes one line back, upper-cased, to each connection. */
    private fun upperCaseServer() = ServerSocket(0, 50, loopback).also { server ->
        thread(isDaemon = true) {
            // Runs on a daemon thread, so this endless accept loop does not keep the test JVM
            // alive.
            while (true) {
                val socket = server.accept()
                socket.getOutputStream().write(socket.getInputStream().bufferedReader().readLine().uppercase().toByteArray())
                socket.close()
            }
        }
    }

    private fun ask(port: Int, text: String) = Socket(loopback, port).use {
        it.getOutputStream().write("$text\n".toByteArray())
        // Reads until the server closes the socket after its one reply.
        it.getInputStream().readBytes().decodeToString()
    }

    @Test
    fun theTunnelForwardsItsLocalPortToTheConfiguredServerUntilStopped() {
        AppStartTest.startLauncher()
        val dart = FakeDart()
        val server = upperCaseServer()
        val config = P2PConnectConfig(ProtocolVersion.V1, "token", loopback.hostAddress, server.localPort.toLong(),
            "run", "info", null, null, "tcp", "nas", "phone", "secret")

        val beforeConfig = dart.call("startWithPort", 0)
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: connectConfig must come first"), beforeConfig.take(2))

        assertEquals(listOf(null), dart.call("connectConfig", config))
        assertEquals("NumberFormatException", dart.call("startWithSocket", "no-port")[0])
        assertEquals(listOf(0L), dart.call("connectStatus"))
        // Port 0 asks for a free local port, which is returned as a Long.
        val port = (dart.call("startWithPort", 0)[0] as Long).toInt()
        assertEquals(listOf(1L), dart.call("connectStatus"))
        assertEquals("HELLO", ask(port, "hello"))
        assertEquals(listOf(2L), dart.call("connectStatus"))

        // The socket form takes host:port; port 0 again picks a free one.
        val socketPort = (dart.call("startWithSocket", "${loopback.hostAddress}:0")[0] as Long).toInt()
        assertEquals("AGAIN", ask(socketPort, "again"))

        assertEquals(listOf(null), dart.call("stop"))
        assertEquals(listOf(0L), dart.call("connectStatus"))
    }
}
