// Stand-in for the P2P engine (outside code that no registry serves): forwards a local TCP port to the server.
package p2p

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Listens on one local address and pipes each connection to the server, both ways. */
class P2PEngine {
    /** [STATUS_STOPPED], [STATUS_LISTENING], or [STATUS_CONNECTED] once a connection reached the server. */
    @Volatile var status = STATUS_STOPPED
        private set
    private var listener: ServerSocket? = null
    private val sockets = mutableSetOf<Socket>()

    /** Stops what runs, listens on [host]:[port] (0 picks one) and returns the bound port. */
    @Synchronized
    fun start(host: String, port: Int, serverHost: String, serverPort: Int): Int {
        stop()
        val server = ServerSocket(port, 50, InetAddress.getByName(host))
        listener = server
        status = STATUS_LISTENING
        thread(isDaemon = true, name = "p2p-accept") {
            while (true) {
                val local = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true, name = "p2p-forward") { forward(server, local, serverHost, serverPort) }
            }
        }
        return server.localPort
    }

    private fun forward(server: ServerSocket, local: Socket, serverHost: String, serverPort: Int) {
        val remote = try { Socket(serverHost, serverPort) } catch (e: IOException) { local.close(); return }
        synchronized(this) {
            if (listener !== server) {
                local.close()
                remote.close()
                return
            }
            sockets += listOf(local, remote)
            status = STATUS_CONNECTED
        }
        val back = thread(isDaemon = true, name = "p2p-back") { pipe(remote, local) }
        pipe(local, remote)
        back.join()
        synchronized(this) { sockets -= listOf(local, remote).toSet() }
        local.close()
        remote.close()
    }

    private fun pipe(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
            to.shutdownOutput()
        } catch (e: IOException) {
            from.close()
            to.close()
        }
    }

    @Synchronized
    fun stop() {
        listener?.close()
        listener = null
        sockets.forEach { it.close() }
        sockets.clear()
        status = STATUS_STOPPED
    }

    companion object {
        const val STATUS_STOPPED = 0
        const val STATUS_LISTENING = 1
        const val STATUS_CONNECTED = 2
    }
}
