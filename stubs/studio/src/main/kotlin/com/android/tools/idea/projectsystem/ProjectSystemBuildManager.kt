// Stand-in for the IDE's com.android.tools.idea.projectsystem.ProjectSystemBuildManager: a project system's builds,
// its build listener and build results.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.Disposable

interface ProjectSystemBuildManager {
  enum class BuildMode { COMPILE_OR_ASSEMBLE, CLEAN, BUNDLE, APK_FROM_BUNDLE, UNKNOWN }

  enum class BuildStatus { SUCCESS, FAILED, CANCELLED, UNKNOWN }

  data class BuildResult(val mode: BuildMode, val status: BuildStatus, val timestampMillis: Long = System.currentTimeMillis())

  interface BuildListener {
    fun buildStarted(mode: BuildMode) {}

    /** Told of a build's result before [buildCompleted] is. */
    fun beforeBuildCompleted(result: BuildResult) {}

    fun buildCompleted(result: BuildResult) {}
  }

  /** Whether a build runs. */
  val isBuilding: Boolean

  /** Builds the project's sources. */
  fun compileProject()

  /** Tells [buildListener] of the builds until [parentDisposable] is disposed. */
  fun addBuildListener(parentDisposable: Disposable, buildListener: BuildListener)

  fun getLastBuildResult(): BuildResult
}
