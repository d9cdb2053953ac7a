/*
 * Stops the helper's GPU data producer over its device connection; startGpuDataProducer queues
 * this as cleanup.
 */
package com.android.tools.profiler.tasks.system

suspend fun PerfettoRecordingHelper.stopGpuDataProducer() {
  gpuDataProducer.stop(deviceConnection)
}
