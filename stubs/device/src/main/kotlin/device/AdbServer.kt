// Stand-in for the adb server's host protocol on a loopback port (what `ANDROID_ADB_SERVER_PORT` names), as LLDB's
// remote-android platform uses it: port forwards from a host TCP port to a device's sockets. The devices of this
// stand-in run on this machine, so a forward reaches the socket here: `localabstract:<name>` (an abstract Unix
// socket), `localfilesystem:<path>` or `tcp:<port>`. Requests are 4 hex digits of length, then the text:
//   host:version                                  -> OKAY + the version
//   host:transport:<serial>                       -> OKAY (the connection then talks to that device)
//   host-serial:<serial>:forward[:norebind]:tcp:<port>;<remote>  -> OKAY OKAY, and the port forwards from then on
//   host-serial:<serial>:killforward:tcp:<port>   -> OKAY OKAY
// Anything else (a device shell, sync) is refused with FAIL and the reason.
package device

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.newsclub.net.unix.AFUNIXSocket
import org.newsclub.net.unix.AFUNIXSocketAddress

class AdbServer(port: Int = 0) : AutoCloseable {
  private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
  private val forwards = ConcurrentHashMap<Int, ServerSocket>()
  val port: Int
    get() = server.localPort

  init {
    thread(isDaemon = true, name = "adb-server-$port") {
      while (!server.isClosed) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
      }
    }
  }

  private fun serve(socket: Socket) {
    val input = DataInputStream(socket.getInputStream())
    val output = socket.getOutputStream()
    while (true) {
      val request = readRequest(input) ?: return
      when {
        request == "host:version" -> output.write(okay() + message("0029"))
        request.startsWith("host:transport:") -> output.write(okay())
        request.contains(":forward:") -> {
          val (local, remote) = request.substringAfter(":forward:").removePrefix("norebind:").split(";", limit = 2)
          forward(local.removePrefix("tcp:").toInt(), remote)
          output.write(okay() + okay())
          return
        }
        request.contains(":killforward:") -> {
          forwards.remove(request.substringAfter(":killforward:").removePrefix("tcp:").toInt())?.close()
          output.write(okay() + okay())
          return
        }
        else -> {
          output.write("FAIL".toByteArray() + message("unsupported by the adb server stand-in: $request"))
          return
        }
      }
      output.flush()
    }
  }

  /** Accepts connections on the host port [local] and joins each to a new connection to the device's [remote] socket. */
  private fun forward(local: Int, remote: String) {
    val listener = ServerSocket(local, 50, InetAddress.getLoopbackAddress())
    forwards.put(local, listener)?.close()
    thread(isDaemon = true, name = "adb-forward-$local") {
      while (!listener.isClosed) {
        val client = runCatching { listener.accept() }.getOrNull() ?: break
        runCatching { join(client, connect(remote)) }.onFailure {
          System.err.println("adb server stand-in: forward to $remote failed: $it")
          client.close()
        }
      }
    }
  }

  private fun connect(remote: String): Socket {
    val (kind, name) = remote.split(":", limit = 2)
    return when (kind) {
      "tcp" -> Socket(InetAddress.getLoopbackAddress(), name.toInt())
      "localabstract" -> AFUNIXSocket.connectTo(AFUNIXSocketAddress.inAbstractNamespace(name))
      "localfilesystem", "localreserved" -> AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(java.io.File(name)))
      else -> error("unknown socket kind $kind")
    }
  }

  private fun join(a: Socket, b: Socket) {
    fun pump(from: InputStream, to: OutputStream, done: () -> Unit) = thread(isDaemon = true) {
      runCatching { from.copyTo(to) }
      runCatching { done() }
    }
    pump(a.getInputStream(), b.getOutputStream()) { b.shutdownOutput() }
    pump(b.getInputStream(), a.getOutputStream()) { a.shutdownOutput() }
  }

  private fun okay() = "OKAY".toByteArray()

  private fun message(text: String) = "%04x".format(text.length).toByteArray() + text.toByteArray()

  override fun close() {
    server.close()
    forwards.values.forEach { it.close() }
  }

  companion object {
    private fun readRequest(input: DataInputStream): String? {
      val length = ByteArray(4)
      if (runCatching { input.readFully(length) }.isFailure) return null
      return String(input.readNBytes(String(length).toInt(16)))
    }
  }
}
