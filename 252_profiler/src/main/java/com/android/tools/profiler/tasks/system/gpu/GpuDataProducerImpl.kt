/*
 * Runs a GPU counter producer on a device by extending ApkBinaryManager under the
 * agi_launch_producer name. startBinary and stopBinary both consult shouldUseSystemProducer, so
 * the start and stop of a run take the same path. That path is either the system binary's launch
 * and kill, or the base class behavior.
 */
package com.android.tools.profiler.tasks.system.gpu

import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.tasks.system.ApkBinaryManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.VisibleForTesting

class GpuDataProducerImpl(scope: CoroutineScope) : ApkBinaryManager(scope, AGI_PRODUCER_NAME), GpuDataProducer {
  companion object {
    private const val AGI_PRODUCER_NAME = "agi_launch_producer"
    /**
     * Exposed for tests; the path is built from the same name handed to the base class.
     */
    @VisibleForTesting
    const val AGI_PRODUCER_ON_DEVICE_PATH = "/data/local/tmp/$AGI_PRODUCER_NAME"
    private const val SYSTEM_PRODUCER_PATH = "/system/bin/gpu_counter_producer"
  }

  override suspend fun startBinary(connection: DeviceConnection) {
    if (shouldUseSystemProducer(connection)) {
      startSystemProducer(connection)
    }
    else {
      super.startBinary(connection)
    }
  }

  override suspend fun stopBinary(connection: DeviceConnection) {
    if (shouldUseSystemProducer(connection)) {
      stopSystemProducer(connection)
    }
    else {
      super.stopBinary(connection)
    }
  }

  private fun startSystemProducer(connection: DeviceConnection) {
    launchBinaryProcess(connection, SYSTEM_PRODUCER_PATH)
  }

  private fun shouldUseSystemProducer(connection: DeviceConnection): Boolean {
    return false
  }

  private suspend fun stopSystemProducer(connection: DeviceConnection) {
    cancelBinaryRun(connection)
    try {
      connection.killProcess(SYSTEM_PRODUCER_PATH)
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown so the calling coroutine still stops; any other failure to kill
      // the process is swallowed, and the stop returns normally.
      throw e
    }
    catch (e: Exception) {
      return
    }
  }
}
