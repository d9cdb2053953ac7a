/*
 * Runs one preview build for a set of modules under a scheduler job handle, recording in the
 * shared companion maps of AsfpBuildSystemFilePreviewServices which modules the job built and its
 * resulting status. A cancellation is recorded as CANCELLED, reported on the console and rethrown.
 */
package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.CancellationException

internal class BuildArtifactsSubmission(
  private val project: Project,
  private val moduleNames: List<String>,
  private val buildServices: BuildServicesImpl,
  private val buildTop: Path,
  private val cache: AsfpPreviewStateCache,
  private val consoleView: SoongBuildConsoleView,
) {
  suspend fun submit(handle: SoongJobScheduler.JobHandle) {
    // On a disposed project nothing is recorded, so the job gets no entry in either map.
    if (project.isDisposed) return
    try {
      // Record the modules this preview job builds.
      AsfpBuildSystemFilePreviewServices.previewJobModules[handle.job] = moduleNames
      // Run the preview build and record its outcome for the job.
      AsfpBuildSystemFilePreviewServices.previewJobOutcomes[handle.job] =
        buildServices.runPreviewBuild(
          project, buildTop, cache, moduleNames, handle, consoleView
        )
    } catch (e: CancellationException) {
      // Record the cancellation as the job's outcome before rethrowing.
      AsfpBuildSystemFilePreviewServices.previewJobOutcomes[handle.job] =
        ProjectSystemBuildManager.BuildStatus.CANCELLED
      consoleView.printErr("\n${AsfpBuildSystemFilePreviewServices.Companion.PREVIEW_BUILD_TITLE} cancelled.")
      // Rethrowing lets the coroutine's cancellation keep propagating to the caller.
      throw e
    }
  }
}
