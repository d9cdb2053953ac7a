/*
 * Delegates device setup to setUpRecordingEnvironment, passing the helper's own options.
 */
package com.android.tools.profiler.tasks.system

suspend fun PerfettoRecordingHelper.setUpDeviceEnvironment() {
  setUpRecordingEnvironment(options)
}
