// Stand-in for adblib's DeviceProperties: reads getprop from the device at host:port.
package com.android.adblib

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceProperties(private val device: ConnectedDevice) {
  /** Sends "getprop" to the device and reads its "name=value" lines until it closes. */
  suspend fun all(): List<DeviceProperty> = withContext(Dispatchers.IO) {
    Socket().use { socket ->
      socket.connect(InetSocketAddress(device.host, device.port), 1000)
      socket.soTimeout = 5000
      socket.getOutputStream().write("getprop\n".toByteArray())
      socket.getInputStream().bufferedReader().readLines().mapNotNull { line ->
        line.split("=", limit = 2).takeIf { it.size == 2 }?.let { DeviceProperty(it[0], it[1]) }
      }
    }
  }
}
