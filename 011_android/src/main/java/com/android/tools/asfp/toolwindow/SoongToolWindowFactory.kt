/*
 * Fills the Soong tool window with a sync view and a build console, and reports that the window
 * applies to every project. The helpers below tell users that Soong is busy, either by an error
 * balloon on this window or by disabling an action. Both use one message built from the
 * scheduler's current busy job.
 */
package com.android.tools.asfp.toolwindow

import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager

/** Factory that creates the Soong sync and build console contents of the tool window. */
class SoongToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val contentManager = toolWindow.contentManager
    contentManager.addContent(SoongSyncContent.getInstance(project).createContent())
    contentManager.addContent(SoongBuildConsoleView.getInstance(project).createToolWindowContent())
  }

  override suspend fun isApplicableAsync(project: Project): Boolean = true

  companion object {
    const val ID = "Soong"
  }
}

internal fun notifySoongTaskInProgress(project: Project) {
  val message = soongBusyMessage(project)
  // The balloon is shown later on the UI thread. It is dropped if the project has been disposed by
  // then.
  ApplicationManager.getApplication().invokeLater({
    ToolWindowManager.getInstance(project).notifyByBalloon(SoongToolWindowFactory.ID, MessageType.ERROR, message)
  }, project.disposed)
}

internal fun Presentation.setSoongAvailability(
  project: Project,
  available: Boolean,
  description: String?,
) {
  isEnabled = available
  // While the action is unavailable, the caller's description is replaced by the busy message.
  this.description = if (available) description else soongBusyMessage(project)
}

internal fun soongBusyMessage(project: Project): String {
  val busyJob = SoongJobScheduler.getInstance(project).busyJob
  // No busy job is known, so a generic message is used.
  if (busyJob == null) {
    return "Soong is busy: another Soong task is running. Wait for it to finish."
  }
  // A cancellable job titled "Build" gives "Soong is busy: Build. Wait for it to finish or cancel
  // it."
  return "Soong is busy: ${busyJob.title}. Wait for it to finish${if (busyJob.cancellable) " or cancel it" else ""}."
}
