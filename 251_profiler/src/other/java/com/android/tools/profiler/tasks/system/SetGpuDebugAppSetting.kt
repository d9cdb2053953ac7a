package com.android.tools.profiler.tasks.system

import com.android.tools.profiler.core.LaunchTarget

/**
 * Sets the `gpu_debug_app` global setting to the target's package name and
 * registers a cleanup task that removes it again.
 */
suspend fun PerfettoRecordingHelper.setGpuDebugAppSetting(vulkanTarget: LaunchTarget) {
  // Queued before the write, so a failed or partial write still gets undone.
  cleanupTasks += { deleteGpuDebugAppSetting() }
  deviceConnection.setGlobalSetting("gpu_debug_app", vulkanTarget.packageName)
}
