// Stand-in for a running Cuttlefish device's adb port: answers "getprop" with the device's properties.
package cuttlefish.host

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * Answers a plain-text getprop line; a real device's adb port speaks adb's binary protocol.
 */
class DeviceStandIn(port: Int, private val properties: Map<String, String>) : AutoCloseable {
  private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

  init {
    thread(isDaemon = true, name = "device-$port") {
      while (!server.isClosed) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        socket.use {
          if (it.getInputStream().bufferedReader().readLine() == "getprop") {
            it.getOutputStream().write(properties.entries.joinToString("") { (k, v) -> "$k=$v\n" }.toByteArray())
          }
        }
      }
    }
  }

  override fun close() = server.close()
}
