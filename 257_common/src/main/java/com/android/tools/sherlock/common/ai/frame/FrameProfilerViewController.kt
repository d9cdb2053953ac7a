package com.android.tools.sherlock.common.ai.frame

import com.intellij.openapi.project.Project

/** Provides an interface to interact with the Frame profiler's view of captures. */
interface FrameProfilerViewController {
  suspend fun listOpenCaptures(): List<FrameCaptureInfo>

  /**
   * Callers may omit captureId here, since it defaults to null.
   */
  suspend fun getView(captureId: String? = null): FrameCaptureView

  /**
   * captureId has no default here or in setView, so callers must pass it, even as null.
   */
  suspend fun query(captureId: String?, kind: FrameQueryKind, names: List<String> = emptyList()): FrameQueryResult

  suspend fun setView(captureId: String?, change: FrameViewChange): FrameSetViewResult

  companion object {
    /** Returns the [FrameProfilerViewController] instance for [project], or null if none is registered. */
    fun getInstance(project: Project): FrameProfilerViewController? = project.getService(FrameProfilerViewController::class.java)
  }
}
