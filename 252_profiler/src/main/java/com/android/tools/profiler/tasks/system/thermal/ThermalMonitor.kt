/*
 * Declares the suspending start and stop of a thermal monitor on a device connection.
 */
package com.android.tools.profiler.tasks.system.thermal

import com.android.tools.profiler.deviceconnection.DeviceConnection

interface ThermalMonitor {
  suspend fun start(connection: DeviceConnection)

  suspend fun stop(connection: DeviceConnection)
}
