/*
 * Holds one engine and the last config that Dart sent. connectConfig must come before either start
 * call. Each start call resolves a host and port, starts the tunnel against the stored server, and
 * answers with the engine's result or the thrown error. Detaching removes the channel handlers and
 * stops the engine.
 */
package unnamed

import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.net.InetAddress
import p2p.P2PEngine

/**
 * The host side of Dart's P2PConnectPlugin: a P2P tunnel to the configured server, opened on a
 * local port (`startWithPort`) or a `host:port` socket address (`startWithSocket`). Both answer the
 * bound local port; `connectStatus` answers [P2PEngine.status].
 */
class P2PConnectPlugin : FlutterPlugin, P2PConnectApi {
    private val engine = P2PEngine()
    private var config: P2PConnectConfig? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) =
        P2PConnectApi.setUp(binding.binaryMessenger, this)

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        P2PConnectApi.setUp(binding.binaryMessenger, null)
        engine.stop()
    }

    override fun connectConfig(config: P2PConnectConfig, callback: (Result<Unit>) -> Unit) {
        this.config = config
        callback(Result.success(Unit))
    }

    override fun startWithPort(port: Long, callback: (Result<Long>) -> Unit) =
        start(InetAddress.getLoopbackAddress().hostAddress!!, { port.toInt() }, callback)

    override fun startWithSocket(socket: String, callback: (Result<Long>) -> Unit) =
        start(socket.substringBeforeLast(':'), { socket.substringAfterLast(':').toInt() }, callback)

    override fun connectStatus(callback: (Result<Long>) -> Unit) = callback(Result.success(engine.status.toLong()))

    override fun stop(callback: (Result<Unit>) -> Unit) {
        engine.stop()
        callback(Result.success(Unit))
    }

    /**
     * The port is passed as a lambda so a bad port string throws inside runCatching. The callback
     * then gets a failure instead of the exception escaping.
     */
    private fun start(host: String, port: () -> Int, callback: (Result<Long>) -> Unit) = callback(runCatching {
        val server = checkNotNull(config) { "connectConfig must come first" }
        engine.start(host, port(), checkNotNull(server.serverIp), checkNotNull(server.port).toInt()).toLong()
    })
}
