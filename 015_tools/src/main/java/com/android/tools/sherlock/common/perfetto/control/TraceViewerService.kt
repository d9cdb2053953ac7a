package com.android.tools.sherlock.common.perfetto.control

import com.intellij.openapi.project.Project

/**
 * Project service that gives back-end components a stable, targetable facade over every open trace
 * viewer.
 */
interface TraceViewerService {

  /**
   * Lists every open viewer, not only the ones ready to be resolved.
   *
   * This call doesn't wait for an invisible tab's trace to load.
   */
  suspend fun listOpenViewers(): List<OpenViewerInfo>

  /**
   * Resolves a controller bound to one open viewer.
   *
   * [viewerId] names the target uniquely and is required when several viewers are open. It can be
   * omitted only when exactly one viewer is open or the selected viewer defines the default target.
   * This call throws [TraceViewerException] without opening or selecting a tab.
   */
  suspend fun resolveViewer(viewerId: String? = null): TraceViewerController

  companion object {
    /**
     * Returns the project's registered instance. SelectionListener casts it back to
     * TraceViewerServiceImpl to record selections.
     */
    fun getInstance(project: Project): TraceViewerService =
      project.getService(TraceViewerService::class.java)
  }
}
