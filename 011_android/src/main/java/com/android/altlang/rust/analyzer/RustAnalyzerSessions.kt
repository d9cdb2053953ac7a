package com.android.altlang.rust.analyzer

import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * Notifies the Rust analyzer session manager of a project about host and crate graph changes.
 */
interface RustAnalyzerSessions {
  /**
   * Informs the project that the host has changed.
   *
   * @return The job corresponding to the work.
   */
  fun hostChanged(project: Project): Job

  /**
   * Informs the project that the crate graph has changed for the specified Rust workspace.
   *
   * @return The job corresponding to the work.
   */
  fun crateGraphChanged(project: Project, linkedProject: Path): Job

  /**
   * Default implementation that forwards to the [RustAnalyzerSessionManager] of the project.
   */
  companion object : RustAnalyzerSessions {
    /**
     * Looks up the project's session manager on every call, so this companion keeps no per-project
     * state.
     */
    override fun hostChanged(project: Project) = RustAnalyzerSessionManager.getInstance(project).hostChanged()

    /**
     * Forwards the linked project path unchanged. Callers can wait on or cancel the returned job.
     */
    override fun crateGraphChanged(project: Project, linkedProject: Path) =
      RustAnalyzerSessionManager.getInstance(project).crateGraphChanged(linkedProject)
  }
}
