package com.android.tools.sherlock.common.ai.frame

import com.intellij.openapi.project.Project

/**
 * Project-level controller for getting current frame profiler data.
 */
interface FrameProfilerViewController {
  /**
   * Returns the current profiler view(s) as a [FrameGetViewResult].
   */
  suspend fun getView(capture: String? = null): FrameGetViewResult?

  companion object {
    /** Returns the project-scoped implementation. */
    fun getInstance(project: Project): FrameProfilerViewController? =
      project.getService(FrameProfilerViewController::class.java)
  }
}
