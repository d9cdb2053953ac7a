package com.android.tools.profiler.core

/** An app activity to start for a recording, with extra `am start-activity` arguments. */
data class LaunchTarget(val packageName: String, val activity: String, val additionalArgs: String? = null) {
  companion object {
    fun create(packageName: String, activity: String, additionalArgs: String? = null) =
      LaunchTarget(packageName, activity, additionalArgs)
  }
}
