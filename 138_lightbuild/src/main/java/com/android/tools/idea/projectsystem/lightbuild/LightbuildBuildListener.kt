/*
 * Bridges project-system build events to a file-preview build listener by giving each build a
 * fresh future, which is completed when the build ends. On start it maps the build mode and
 * creates a future. A UI-thread task, run only while the project is alive, stores that future in
 * the shared ref and hands it to the listener. On completion another such task completes whichever
 * future the ref holds with the status and an all-project scope, then clears the ref.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.annotations.concurrency.AnyThread
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.google.common.util.concurrent.SettableFuture
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.AppUIUtil
import kotlin.jvm.internal.Ref

class LightbuildBuildListener(private val project: Project,
                              private val currentResultFuture: Ref.ObjectRef<SettableFuture<BuildSystemFilePreviewServices.BuildListener.BuildResult?>?>,
                              private val listener: BuildSystemFilePreviewServices.BuildListener) : ProjectSystemBuildManager.BuildListener {
  @AnyThread
  override fun buildStarted(mode: ProjectSystemBuildManager.BuildMode) {
    // CLEAN maps to CLEAN, and COMPILE_OR_ASSEMBLE and every other mode map to COMPILE.
    val translatedMode =
      when (mode) {
        ProjectSystemBuildManager.BuildMode.CLEAN -> BuildSystemFilePreviewServices.BuildListener.BuildMode.CLEAN
        ProjectSystemBuildManager.BuildMode.COMPILE_OR_ASSEMBLE -> BuildSystemFilePreviewServices.BuildListener.BuildMode.COMPILE
        else -> BuildSystemFilePreviewServices.BuildListener.BuildMode.COMPILE
      }
    // Created on the calling thread but published to the ref and listener only inside the queued
    // UI task.
    val future = SettableFuture.create<BuildSystemFilePreviewServices.BuildListener.BuildResult?>()
    AppUIUtil.invokeLaterIfProjectAlive(project) {
      currentResultFuture.element = future
      listener.buildStarted(translatedMode, future)
    }
  }

  @AnyThread
  override fun buildCompleted(result: ProjectSystemBuildManager.BuildResult) {
    AppUIUtil.invokeLaterIfProjectAlive(project) {
      val future: SettableFuture<BuildSystemFilePreviewServices.BuildListener.BuildResult?>? = currentResultFuture.element
      // Null when no start task has stored a future yet, or after an earlier completion cleared
      // it; the result is then dropped.
      if (future != null) {
        future.set(BuildSystemFilePreviewServices.BuildListener.BuildResult(result.status, GlobalSearchScope.allScope(project)))
        // Clearing the ref makes any further completion a no-op until the next buildStarted stores
        // a new future.
        currentResultFuture.element = null
      }
    }
  }
}
