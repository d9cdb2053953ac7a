// Part of the ddmlib stand-in: a device the AndroidDebugBridge lists, by serial number; its ABIs are read from its
// `ro.product.cpu.abilist` property.
package com.android.ddmlib

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.shellAsText
import com.android.sdklib.AndroidVersion
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

internal class BridgeDevice(private val session: AdbSession, override val serialNumber: String) : IDevice {
  override val abis: List<String>
    get() = runBlocking {
      session.deviceServices.shellAsText(DeviceSelector.fromSerialNumber(serialNumber), "getprop ro.product.cpu.abilist")
        .stdout.trim().split(",").filter { it.isNotEmpty() }
    }

  override val version: AndroidVersion
    get() = AndroidVersion(getProperty("ro.build.version.sdk")?.toIntOrNull() ?: 0)

  override val isRoot: Boolean
    get() = shell("id -u").trim() == "0"

  override fun getProperty(name: String): String? = shell("getprop $name").trim().ifEmpty { null }

  override val clients: Array<Client>
    get() = runBlocking {
      session.deviceServices.trackJdwp(DeviceSelector.fromSerialNumber(serialNumber)).first()
        .map { pid -> BridgeClient(this@BridgeDevice, pid, shell("cat /proc/$pid/cmdline").trimEnd('\u0000', '\n').ifEmpty { null }) }
        .toTypedArray<Client>()
    }

  /**
   * Ignores the time limit and hands over the output in one piece once the command ends, unlike
   * ddmlib, which streams output as it arrives and throws ShellCommandUnresponsiveException when
   * none comes within that time.
   */
  override fun executeShellCommand(command: String, receiver: IShellOutputReceiver, maxTimeToOutputResponse: Long, maxTimeUnits: java.util.concurrent.TimeUnit) {
    val bytes = shell(command).toByteArray()
    receiver.addOutput(bytes, 0, bytes.size)
    receiver.flush()
  }

  internal fun shell(command: String): String =
    runBlocking { session.deviceServices.shellAsText(DeviceSelector.fromSerialNumber(serialNumber), command).stdout }

  override fun equals(other: Any?) = other is BridgeDevice && other.serialNumber == serialNumber

  override fun hashCode() = serialNumber.hashCode()

  override fun toString() = serialNumber
}
