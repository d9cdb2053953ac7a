package com.android.tools.profiler.tasks.system.gpu

import com.android.tools.profiler.deviceconnection.DeviceConnection

/** Runs the GPU counter data source for Perfetto on a device while a trace needs it. */
interface GpuDataProducer {
  suspend fun start(connection: DeviceConnection)

  suspend fun stop(connection: DeviceConnection)
}
