/*
 * Removes the GPU profiler Perfetto property from the connected device; setGpuProfilerProperty
 * queues this as cleanup.
 */
package com.android.tools.profiler.tasks.system

suspend fun PerfettoRecordingHelper.clearGpuProfilerProperty() {
  deviceConnection.clearProperty("debug.graphics.gpu.profiler.perfetto")
}
