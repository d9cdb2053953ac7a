/*
 * Keeps one GPU counter producer running per device while any caller still needs it, counting
 * unmatched start calls per device id. The first start picks a producer through
 * shouldUseSystemProducer, which returns false, so the AGI path runs: stop and delete any earlier
 * copy, extract the binary, then launch it on the given scope. Later starts only raise the count.
 * Stop lowers it and tears the producer down when the last caller leaves.
 */
package com.android.tools.profiler.tasks.system.gpu

import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.utils.ILogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.VisibleForTesting

internal class GpuDataProducerImpl(
  private val scope: CoroutineScope
): GpuDataProducer {

  private val LOG = ProfilerLogManager.getLogger(GpuDataProducerImpl::class.java.name)
  /**
   * Maps device id to unmatched start calls; counts are only set to 1 or moved up and down while
   * above 1, so an entry is always at least 1.
   */
  private val ongoingRequests = ConcurrentHashMap<String, Int>()

  companion object {
    /** Temp directory on the device */
    private const val TEMP_DIR = "/data/local/tmp/"
    private const val AGI_PRODUCER_NAME = "agi_launch_producer"
    private const val SYSTEM_PRODUCER_PATH = "/system/bin/gpu_counter_producer"

    @VisibleForTesting
    const val AGI_PRODUCER_ON_DEVICE_PATH = "$TEMP_DIR$AGI_PRODUCER_NAME"
  }

  override suspend fun start(connection: DeviceConnection) {
    // This runs inside ConcurrentHashMap.compute, so setup, including its blocking steps, finishes
    // before another update for the same device id goes ahead; an existing count just rises, e.g.
    // 2 becomes 3.
    ongoingRequests.compute(connection.getDeviceId()) { _, countRequest: Int? ->
      countRequest?.let { it + 1 } ?: run {
        if (shouldUseSystemProducer(connection)) {
          startSystemProducer(connection)
        } else {
          startAgiProducer(connection)
        }
        1
      }
    }
  }

  override suspend fun stop(connection: DeviceConnection) {
    ongoingRequests.compute(connection.getDeviceId()) { _, countRequest: Int? ->
      when {
        countRequest == 1 -> {
          if (shouldUseSystemProducer(connection)) {
            stopSystemProducer(connection)
          } else {
            stopAgiProducer(connection)
            deleteAgiProducer(connection)
          }
          // Returning null removes the device id, so the next start launches a producer again.
          null
        }
        // For example, 3 becomes 2 and the producer keeps running.
        countRequest != null && countRequest > 1 -> countRequest - 1
        else -> {
          LOG.warning("Stopping $AGI_PRODUCER_NAME is requested, " +
                      "but there's no ongoing launches")
          // A null count stays null, so an unmatched stop leaves no entry behind.
          countRequest
        }
      }
    }
  }

  private fun startSystemProducer(connection: DeviceConnection) {
    launchProducerProcess(connection, SYSTEM_PRODUCER_PATH)
  }

  private fun startAgiProducer(connection: DeviceConnection) {
    //  Force kill any previous binaries that haven't been deleted.
    stopAgiProducer(connection)
    deleteAgiProducer(connection)
    prepareAgiProducer(connection)
    launchProducerProcess(connection, AGI_PRODUCER_ON_DEVICE_PATH)
  }

  private fun launchProducerProcess(connection: DeviceConnection, pathToProducer: String) {
    // The launch does not wait, so start returns before the producer has started; the extraction
    // before it blocks.
    scope.launch { launchProducerWork(connection, pathToProducer) }
  }

  private fun prepareAgiProducer(connection: DeviceConnection) {
    // Extraction failures are logged, not thrown.
    try {
      extractAgiProducer(connection)
    }
    catch (e: Exception) {
      LOG.error(e, "Unexpected error extracting $AGI_PRODUCER_NAME")
    }
  }

  /**
   * Extracts the AGI producer binary onto the device.
   */
  private fun extractAgiProducer(connection: DeviceConnection) = runBlocking {
    extractAgiProducerWork(connection)
  }

  /**
   * Always uses the AGI producer.
   */
  private fun shouldUseSystemProducer(connection: DeviceConnection): Boolean {
    return false
  }

  private fun stopSystemProducer(connection: DeviceConnection) = runBlocking {
    stopSystemProducerWork(connection)
  }

  private fun stopAgiProducer(connection: DeviceConnection) = runBlocking {
    stopAgiProducerWork(connection)
  }

  private fun deleteAgiProducer(connection: DeviceConnection) = runBlocking {
    deleteAgiProducerWork(connection)
  }
}
