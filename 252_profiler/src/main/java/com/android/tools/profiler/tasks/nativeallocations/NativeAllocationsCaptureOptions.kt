package com.android.tools.profiler.tasks.nativeallocations

import com.android.tools.profiler.core.LaunchTarget

/**
 * Inputs for a single native allocations capture.
 *
 * @property profileTarget Identifier used for filtering allocations.
 *   Accepts a process name or a package name.
 *   Examples: `com.example.app`, `com.example.app.worker`,
 *   `com.example.app:service`.
 * @property launchTarget Optional pre-launch before capturing. Must set `packageName == profileTarget`.
 * @property samplingIntervalBytes Heapprofd sampling interval in bytes. Default: 2048.
 */
data class NativeAllocationsCaptureOptions(
  val profileTarget: String,
  val launchTarget: LaunchTarget? = null,
  val samplingIntervalBytes: Long = DEFAULT_SAMPLING_INTERVAL_BYTES,
) {
  init {
    // The whole string must be letters, digits, '_', '.' or ':', so empty or whitespace-only names
    // fail.
    require(PROCESS_NAME_REGEX.matches(profileTarget)) {
      "Invalid package or process name: '$profileTarget'"
    }
    // With no launchTarget, any valid name passes.
    require(launchTarget == null || launchTarget.packageName == profileTarget) {
      "launchTarget package (${launchTarget?.packageName}) must match profileTarget ($profileTarget)"
    }
    // A ':' marks a process name such as `com.example.app:service`, which cannot be launched.
    require(launchTarget == null || ':' !in profileTarget) {
      "A launch needs a package name, not a process name: '$profileTarget'"
    }
    // Zero and negative intervals are rejected.
    require(samplingIntervalBytes > 0) {
      "samplingIntervalBytes must be > 0: $samplingIntervalBytes"
    }
  }

  companion object {
    const val DEFAULT_SAMPLING_INTERVAL_BYTES = 2048L
    private val PROCESS_NAME_REGEX = Regex("^[A-Za-z0-9_.:]+$")
  }
}
