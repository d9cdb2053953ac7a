/*
 * Builds the Perfetto TraceConfig for heapprofd native-allocation captures. The function checks
 * the process name and wraps a HeapprofdConfig for that process in an android.heapprofd data
 * source with one buffer that is written to a file. The duration comes from HeapprofdTraceConfig,
 * and the sizes and stop timeout come from the private constants.
 */
package com.android.tools.profiler.tasks.nativeallocations

import perfetto.protos.DataSourceConfigOuterClass.DataSourceConfig
import perfetto.protos.HeapprofdConfigOuterClass.HeapprofdConfig
import perfetto.protos.TraceConfigOuterClass.TraceConfig

/**
 * Shared trace configuration constants for heapprofd captures.
 *
 * The trace duration is `MAX_DURATION_SECONDS` plus `GRACE_PERIOD_MS`.
 */
internal object HeapprofdTraceConfig {
  const val MAX_DURATION_SECONDS = 180
  const val GRACE_PERIOD_MS = 10_000
  /**
   * With the values shown, 180 * 1_000 + 10_000 = 190_000 ms.
   */
  const val DURATION_MS = (MAX_DURATION_SECONDS * 1_000) + GRACE_PERIOD_MS
}

/**
 * Creates a heapprofd trace config that records native allocations of [processName],
 * sampled every [samplingIntervalBytes] bytes, into a file.
 */
internal fun createHeapprofdTraceConfig(
  processName: String,
  samplingIntervalBytes: Long,
): TraceConfig {
  // A blank name throws IllegalArgumentException before any builder is created.
  require(processName.isNotBlank()) { "processName must not be blank" }

  val heapprofdConfig = HeapprofdConfig.newBuilder()
    .setSamplingIntervalBytes(samplingIntervalBytes)
    .addProcessCmdline(processName)
    .setShmemSizeBytes(HEAPPROFD_SHMEM_SIZE_BYTES)
    .setContinuousDumpConfig(
      HeapprofdConfig.ContinuousDumpConfig.newBuilder()
        .setDumpIntervalMs(0),
    )
    .setAllHeaps(true)
    .setBlockClient(true)

  // Protobuf builders passed to setters are built in place.
  return TraceConfig.newBuilder()
    .addBuffers(
      TraceConfig.BufferConfig.newBuilder()
        .setSizeKb(HEAPPROFD_BUFFER_SIZE_KB),
    )
    .addDataSources(
      TraceConfig.DataSource.newBuilder()
        .setConfig(
          DataSourceConfig.newBuilder()
            .setName("android.heapprofd")
            .setHeapprofdConfig(heapprofdConfig),
        ),
    )
    .setWriteIntoFile(true)
    .setFlushPeriodMs(1000)
    .setFileWritePeriodMs(250)
    .setDurationMs(HeapprofdTraceConfig.DURATION_MS)
    .setDataSourceStopTimeoutMs(HEAPPROFD_STOP_TIMEOUT_MS)
    .build()
}

/**
 * 128 * 1024 KB = 131_072 KB, which is 128 MiB.
 */
private const val HEAPPROFD_BUFFER_SIZE_KB = 128 * 1024
/**
 * 64 MiB, or 67_108_864 bytes, is given as a Long to match the shared-memory setter.
 */
private const val HEAPPROFD_SHMEM_SIZE_BYTES = 64L * 1024 * 1024
private const val HEAPPROFD_STOP_TIMEOUT_MS = 20_000
