/*
 * Sets the GPU profiler property to "1", queuing its clear in cleanupTasks before the set call.
 */
package com.android.tools.profiler.tasks.system

suspend fun PerfettoRecordingHelper.setGpuProfilerProperty() {
  cleanupTasks.add { clearGpuProfilerProperty() }
  deviceConnection.setProperty("debug.graphics.gpu.profiler.perfetto", "1")
}
