package com.android.tools.lightbuild.private_.api.progress

/**
 * A sink for reporting progress information from the build system.
 *
 * This interface abstracts how progress is actually rendered; the CLI or other
 * implementations decide how to show it.
 */
interface ProgressSink {
  /**
   * Updates the main progress of the current phase.
   */
  fun updatePhaseProgress(percentage: Float)

  /**
   * Adds a sub-task line to the rendering area.
   */
  fun addSubTask(name: String): ProgressSubTask?

  /**
   * Adds a task line with file size rendering to the rendering area.
   */
  fun addDownload(fileName: String, totalBytes: Long?): ProgressSubTask?

  /**
   * Clears any temporary progress/sub-tasks.
   */
  fun clear()
}
