package com.android.tools.profiler.tasks.system

/**
 * Unlike the property setters, this queues its undo after acting, not before.
 */
suspend fun PerfettoRecordingHelper.startGpuDataProducer() {
  gpuDataProducer.start(deviceConnection)
  // The stop task is only registered once the producer has started.
  cleanupTasks.add { stopGpuDataProducer() }
}
