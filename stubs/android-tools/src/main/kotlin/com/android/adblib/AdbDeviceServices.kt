// Stand-in for adblib's AdbDeviceServices: talks to the device stand-in at the serial's "host:port"
// (one request a connection: "shell", "push", "pull", "track-app"; see stubs/device).
package com.android.adblib

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class AdbDeviceServices {
  /**
   * The device's app processes (track-app's lines "pid debuggable profileable", 1 or 0): the list, then the list again
   * each time it changes (polled each half second), until cancelled or the device goes.
   */
  fun trackApp(device: DeviceSelector): Flow<List<AppProcessEntry>> = flow {
    var last: List<String>? = null
    while (true) {
      val lines = connect(device).use { String(request(it, "track-app\n".toByteArray()).readAllBytes()).lines() }
        .filter { it.isNotBlank() }.map { it.trim() }.sorted()
      if (lines != last) {
        emit(lines.map { line ->
          val (pid, debuggable, profileable) = line.split(" ")
          AppProcessEntry(pid.toInt(), debuggable == "1", profileable == "1")
        })
        last = lines
      }
      delay(500)
    }
  }.flowOn(Dispatchers.IO)

  /** The pids of the device's debuggable app processes (the JDWP processes), from track-app. */
  fun trackJdwp(device: DeviceSelector): Flow<ListWithErrors<Int>> = flow {
    trackApp(device).collect { processes -> emit(ListWithErrors(processes.filter { it.debuggable }.map { it.pid })) }
  }

  /** Runs [command], handing each output chunk to [output] (stream 1 stdout, 2 stderr); returns the exit code. */
  internal suspend fun shell(device: DeviceSelector, command: String, output: (Int, ByteArray) -> Unit): Int =
    withContext(Dispatchers.IO) {
      connect(device).use { socket ->
        val bytes = command.toByteArray()
        val input = request(socket, "shell ${bytes.size}\n".toByteArray() + bytes)
        var exitCode: Int? = null
        while (exitCode == null) {
          val stream = input.read()
          if (stream < 0) throw EOFException("device '${device.serialNumber}' closed the shell")
          val data = ByteArray(input.readInt()).also { input.readFully(it) }
          if (stream == 3) exitCode = java.nio.ByteBuffer.wrap(data).int else output(stream, data)
        }
        exitCode
      }
    }

  /**
   * Restarts the device's adb daemon as root, which only a debuggable build (ro.debuggable=1) allows; on the device
   * stand-in, root is the property service.adb.root=1.
   */
  suspend fun root(device: DeviceSelector): String {
    if (shellAsText(device, "getprop ro.debuggable").stdout.trim() != "1") {
      throw AdbDeviceFailResponseException(device.serialNumber, "adbd cannot run as root in production builds")
    }
    shellAsText(device, "setprop service.adb.root 1")
    return "restarting adbd as root"
  }

  internal suspend fun push(device: DeviceSelector, bytes: ByteArray, remotePath: String) = withContext(Dispatchers.IO) {
    connect(device).use { answer(device, request(it, "push ${bytes.size} $remotePath\n".toByteArray() + bytes)) }
  }

  internal suspend fun pull(device: DeviceSelector, remotePath: String): ByteArray = withContext(Dispatchers.IO) {
    connect(device).use { socket ->
      val input = request(socket, "pull $remotePath\n".toByteArray())
      val size = answer(device, input).removePrefix("OKAY").trim().toInt()
      ByteArray(size).also { input.readFully(it) }
    }
  }

  private fun answer(device: DeviceSelector, input: DataInputStream): String {
    val line = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")
    if (!line.startsWith("OKAY")) throw IOException("device '${device.serialNumber}': ${line.removePrefix("FAIL ")}")
    return line
  }

  private fun request(socket: Socket, bytes: ByteArray): DataInputStream {
    socket.getOutputStream().apply { write(bytes); flush() }
    return DataInputStream(socket.getInputStream().buffered())
  }

  /** A device whose port does not answer is not online, as adb reports it. */
  private fun connect(device: DeviceSelector): Socket {
    val (host, port) = addressOf(device.serialNumber) ?: throw IOException("device '${device.serialNumber}' not found")
    return try {
      Socket().apply { connect(InetSocketAddress(host, port), 1000) }
    } catch (e: IOException) {
      throw IOException("device '${device.serialNumber}' not found", e)
    }
  }
}
