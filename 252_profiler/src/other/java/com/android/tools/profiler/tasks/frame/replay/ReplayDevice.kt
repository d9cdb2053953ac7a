/*
 * Pairs a device connection with the CPU ABI and optional Perfetto capabilities used when
 * replaying on that device; id is read from the connection on each access.
 */
package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.tasks.system.PerfettoCapabilities

/**
 * Contains the per actual device properties needed for replay.
 */
class ReplayDevice(
  val connection: DeviceConnection,
  val cpuAbi: String,
  val perfettoCapabilities: PerfettoCapabilities?,
) {
  val id: String
    get() = connection.deviceId

  /**
   * Throws IllegalStateException naming the device when capabilities are null.
   */
  fun requirePerfettoCapabilities(): PerfettoCapabilities = perfettoCapabilities
                                                            ?: error("Perfetto capabilities of device $id have not been initialized.")
}
