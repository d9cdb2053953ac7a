// Stand-in for adblib's AdbSession: devices are the open TCP ports of [ports] on [host] (and, from the settings, the
// emulators of this machine), polled each half second.
package com.android.adblib

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AdbSession(scope: CoroutineScope, private val host: String, private val ports: IntRange, emulatorPorts: IntProgression = IntRange.EMPTY) {
  private val polled = ports + emulatorPorts
  private val devices = MutableStateFlow<List<ConnectedDevice>>(emptyList())
  val connectedDevices: StateFlow<List<ConnectedDevice>> = devices
  val deviceServices = AdbDeviceServices()
  private val firstPoll = java.util.concurrent.CountDownLatch(1)

  /** Waits (up to [timeoutMillis]) until the ports were polled once, so [connectedDevices] lists the devices then up. */
  fun awaitFirstPoll(timeoutMillis: Long): Boolean = firstPoll.await(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)

  init {
    scope.launch(Dispatchers.IO) {
      while (isActive) {
        val open = polled.filter(::isOpen).toSet()
        val kept = devices.value.filter { it.port in open }
        devices.value.filter { it.port !in open }.forEach {
          it.mutableDeviceInfo.value = it.deviceInfoFlow.value.copy(deviceState = DeviceState.DISCONNECTED)
        }
        devices.value = kept + (open - kept.map { it.port }.toSet()).map { ConnectedDevice(host, it) }
        firstPoll.countDown()
        delay(500)
      }
    }
  }

  private fun isOpen(port: Int) =
    try {
      Socket().use { it.connect(InetSocketAddress(host, port), 200) }
      true
    } catch (e: Exception) {
      false
    }

  companion object {
    /** The session the settings `adb.host` and `adb.ports` ("first-last", or one port) point at. */
    fun fromSettings(scope: CoroutineScope): AdbSession {
      // One port ("6520") or a range ("6520-6535").
      val ports = System.getProperty("adb.ports", "6520-6535").split("-").map { it.trim().toInt() }
      val (first, last) = ports.first() to ports.last()
      val host = System.getProperty("adb.host", "127.0.0.1")
      return AdbSession(scope, host, first..last, if (host == "127.0.0.1") EMULATOR_ADB_PORTS else IntRange.EMPTY)
    }
  }
}
