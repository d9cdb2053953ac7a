// Stand-in for a device program: serves the folder given as the device's file system on a loopback adb port.
package device

import java.nio.file.Path

/**
 * `device <folder> [port]`; without a port, the first free one of the setting `adb.ports` (6520-6535). With the setting
 * `adb.server.port`, an adb server stand-in listens there as well (see [AdbServer]).
 */
fun main(args: Array<String>) {
  val root = Path.of(args.firstOrNull() ?: error("usage: device <folder> [port]"))
  val (first, last) = System.getProperty("adb.ports", "6520-6535").split("-").map { it.trim().toInt() }
  val ports = args.getOrNull(1)?.let { listOf(it.toInt()) } ?: (first..last).toList()
  val device = ports.firstNotNullOfOrNull { runCatching { Device(root, it) }.getOrNull() } ?: error("no free port in $ports")
  println("Device stand-in ${device.serialNumber} on ${root.toAbsolutePath()}")
  // With adb.server.port, the adb server's host protocol (port forwards and file sync, for LLDB) is served there too.
  System.getProperty("adb.server.port")?.let { println("adb server stand-in on 127.0.0.1:${AdbServer(it.toInt(), device).port}") }
  Thread.currentThread().join()
}
