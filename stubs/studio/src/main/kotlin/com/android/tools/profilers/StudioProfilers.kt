// Stand-in for the profiler's com.android.tools.profilers.StudioProfilers: the devices it sees and their processes.
// The devices are those adb lists (ddmlib's bridge); a device's processes are read from its shell when first asked
// for, and kept in deviceProcessMap until it is cleared.
package com.android.tools.profilers

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.CollectingOutputReceiver
import com.android.ddmlib.IDevice
import com.android.tools.profiler.proto.Common
import java.math.BigDecimal

class StudioProfilers {
  /** The devices adb lists, with the manufacturer and model of their properties. */
  val devices: List<Common.Device>
    get() = AndroidDebugBridge.getBridge()?.devices.orEmpty().map { device ->
      Common.Device(device.serialNumber.hashCode().toLong(), device.serialNumber,
                    device.getProperty("ro.product.manufacturer").orEmpty(), device.getProperty("ro.product.model").orEmpty())
    }

  val deviceProcessMap: MutableMap<Common.Device, List<Common.Process>> = mutableMapOf()

  /** The processes of [device]: pid and name as its `ps` lists them, started when their `/proc/<pid>/cmdline` was written. */
  fun getProcesses(device: Common.Device): List<Common.Process> = deviceProcessMap.getOrPut(device) {
    val adbDevice = AndroidDebugBridge.getBridge()?.devices?.firstOrNull { it.serialNumber == device.serial } ?: return emptyList()
    val startNs = shell(adbDevice, "cd /proc && stat -c '%n %.9Y' [0-9]*/cmdline").associate { line ->
      line.substringBefore('/') to BigDecimal(line.substringAfter(' ')).movePointRight(9).toLong()
    }
    shell(adbDevice, "ps -o PID,NAME").drop(1).mapNotNull { line ->
      val pid = line.substringBefore(' ')
      startNs[pid]?.let { Common.Process(pid.toInt(), line.substringAfter(' ', "").trim(), it) }
    }
  }

  private fun shell(device: IDevice, command: String): List<String> =
    CollectingOutputReceiver().also { device.executeShellCommand(command, it) }.output.lines().map { it.trim() }.filter { it.isNotEmpty() }
}
