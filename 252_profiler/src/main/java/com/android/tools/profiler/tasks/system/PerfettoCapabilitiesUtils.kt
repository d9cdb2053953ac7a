package com.android.tools.profiler.tasks.system

import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.tasks.system.gpu.GpuDataProducer
import com.android.utils.ILogger

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import perfetto.protos.GpuCounterDescriptorOuterClass

/**
 * Utility to query Perfetto's capabilities
 */
object PerfettoCapabilitiesUtils {

  private val LOG: ILogger = ProfilerLogManager.getLogger<PerfettoCapabilitiesUtils>()

  /**
   * Obtains Perfetto's GPU capabilities from the device
   *
   * @param deviceConnection the connection to obtain device information
   * @param gpuDataProducer the provider responsible for starting GPU counter data collection
   * @param isRetry whether this is a retry attempt (uses longer timeout)
   * @return the Perfetto capabilities of the device
   */
  suspend fun getCapabilities(
    deviceConnection: DeviceConnection,
    gpuDataProducer: GpuDataProducer,
    isRetry: Boolean = false
  ): PerfettoCapabilities {
    // capabilities holds Perfetto's capabilities queried from the device
    var capabilities = PerfettoCapabilities()

    // The GPU data producer is started before querying Perfetto
    try {
      gpuDataProducer.start(deviceConnection)
    }
    catch (e: CancellationException) {
      // Rethrown so cancellation is not swallowed by the generic handler below; kotlinx
      // cancellation exceptions extend this type.
      throw e
    }
    catch (e: Exception) {
      LOG.warning("Failed to obtain Perfetto's GPU capabilities from device ${deviceConnection.deviceId}: ${e.message}")
      return capabilities
    }

    // Query capabilities from Perfetto
    val timeout = if (isRetry) 5.seconds else 2.seconds

    // Catches every throwable, cancellation included, so that cleanup always runs before the
    // failure is handled. On timeout the result is null and capabilities stays at its defaults.
    val throwable = kotlin.runCatching {
      withTimeoutOrNull(timeout) {
        capabilities = query(deviceConnection)
      }
    }.exceptionOrNull()

    // The data producer is stopped once capabilities are known
    try {
      // NonCancellable lets the producer be stopped even when the caller's coroutine is already
      // cancelled.
      withContext(NonCancellable) {
        gpuDataProducer.stop(deviceConnection)
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      LOG.warning("Failed to obtain Perfetto's GPU capabilities from device ${deviceConnection.deviceId}: ${e.message}")
      // A cleanup failure returns whatever the query produced and skips logging any earlier query
      // failure.
      return capabilities
    }

    try {
      // Rethrows the deferred query failure only now, after cleanup. Cancellation propagates, and
      // any other error is logged with default or partial capabilities returned.
      throwable?.let { throw it }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      LOG.warning("Failed to obtain Perfetto's GPU capabilities from device ${deviceConnection.deviceId}: ${e.message}")
    }

    return capabilities
  }

  /**
   * Queries the Perfetto capabilities from the tracing service state.
   *
   * @param deviceConnection the connection to detect perfetto
   * @return the Perfetto capabilities of the device
   */
  internal suspend fun query(deviceConnection: DeviceConnection): PerfettoCapabilities {
    val state = deviceConnection.queryPerfettoState()

    var gpuCounters: GpuCounterDescriptorOuterClass.GpuCounterDescriptor? = null
    var hasRenderStage = false
    var hasMemTotal = false
    var hasFrameLifecycle = false

    state.dataSourcesList.forEach { source ->
      val descriptor = source.dsDescriptor
      descriptor?.let {
        if (descriptor.name == DataSourceName.GPU_RENDERSTAGE) {
          hasRenderStage = true
        }
        if (descriptor.name == DataSourceName.GPU_COUNTERS && descriptor.gpuCounterDescriptor != null) {
          if (gpuCounters != null) {
            LOG.warning("Found multiple gpuCounterDescriptors, not handling merging data as of now.")
          }
          // When several sources carry counter descriptors, the last one in the list wins.
          gpuCounters = descriptor.gpuCounterDescriptor
        }
        if (descriptor.name == DataSourceName.ANDROID_GPU_MEMORY) {
          hasMemTotal = true
        }
        if (descriptor.name == DataSourceName.ANDROID_SURFACEFLINGER_FRAME) {
          hasFrameLifecycle = true
        }
      }
    }

    val perfettoVersion = state.tracingServiceVersion
    // An unparsable version yields 0, so thermal data is reported absent. "Perfetto
    // v47.0-3ca9c5cf1" gives 47 and enables it, while v46 does not.
    val major = perfettoMajorVersion(perfettoVersion)
    val hasSysStatsThermalData = major >= MIN_PERFETTO_MAJOR_FOR_SYS_STATS_THERMAL

    return PerfettoCapabilities(
      gpuCounters,
      hasRenderStage,
      hasMemTotal,
      hasFrameLifecycle,
      hasSysStatsThermalData
    )
  }

  private fun perfettoMajorVersion(tracingServiceVersion: String): Int {
    // Example: "Perfetto v47.0-3ca9c5cf1"
    val match = PERFETTO_VERSION_REGEX.find(tracingServiceVersion.trim())
    // A string without the "Perfetto v" prefix or a minor number, such as "v48", finds no match
    // and returns 0.
    val major = match?.groupValues?.get(1)?.toIntOrNull()
    return major ?: 0
  }

  private const val MIN_PERFETTO_MAJOR_FOR_SYS_STATS_THERMAL = 47

  // Accepts only the versions with a release number (i.e Perfetto v48.0-4c3e77841)
  // and extracts out the major version number (i.e 48)
  private val PERFETTO_VERSION_REGEX = Regex("^Perfetto v(\\d+)\\.\\d+\\b")

  /**
   * Perfetto data source names
   */
  private object DataSourceName {
    const val GPU_COUNTERS = "gpu.counters"
    const val GPU_RENDERSTAGE = "gpu.renderstages"
    const val ANDROID_GPU_MEMORY = "android.gpu.memory"
    const val ANDROID_SURFACEFLINGER_FRAME = "android.surfaceflinger.frame"
  }
}
