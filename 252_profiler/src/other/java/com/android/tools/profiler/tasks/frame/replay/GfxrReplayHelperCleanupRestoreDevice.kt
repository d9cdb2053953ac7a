/*
 * Suspending extension that hands device restoration to the helper's restoreDevice.
 */
package com.android.tools.profiler.tasks.frame.replay

private suspend fun GfxrReplayHelper.restoreDeviceOnCleanup() {
  restoreDevice()
}
