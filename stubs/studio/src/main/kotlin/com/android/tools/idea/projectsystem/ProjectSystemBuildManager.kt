// Stand-in for the IDE's com.android.tools.idea.projectsystem.ProjectSystemBuildManager: its build listener and
// build results.
package com.android.tools.idea.projectsystem

interface ProjectSystemBuildManager {
  enum class BuildMode { COMPILE_OR_ASSEMBLE, CLEAN, BUNDLE, APK_FROM_BUNDLE, UNKNOWN }

  enum class BuildStatus { SUCCESS, FAILED, CANCELLED, UNKNOWN }

  data class BuildResult(val mode: BuildMode, val status: BuildStatus, val timestampMillis: Long = System.currentTimeMillis())

  interface BuildListener {
    fun buildStarted(mode: BuildMode) {}

    fun buildCompleted(result: BuildResult) {}
  }
}
