package com.android.studio.ml

import com.android.flags.Flag
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * An action on the one file or folder selected: [mapToFiles] turns it into the files to send, those the project's
 * AI exclusions leave are handed to [sendAndProcessResponse] in the background under [progressTitle]. Shown while
 * [flag] is on and the model is available.
 */
abstract class SingleSelectionStudioBotAction(private val progressTitle: String, private val flag: Flag<Boolean>) : DumbAwareAction() {
  /** The files the selected [file] stands for; none leaves nothing to do. */
  abstract fun mapToFiles(file: VirtualFile): List<VirtualFile>

  /** Sends [filteredFiles] to the model and acts on its answer. */
  abstract suspend fun sendAndProcessResponse(project: Project, filteredFiles: List<VirtualFile>)

  /** Whether the action can run in [project] now. */
  open fun isEnabled(project: Project): Boolean = true

  override fun update(e: AnActionEvent) {
    val project = e.project
    e.presentation.isEnabledAndVisible = project != null && flag.get() && e.getData(CommonDataKeys.VIRTUAL_FILE) != null &&
      StudioBot.getInstance().isAvailable() && isEnabled(project)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val studioBot = StudioBot.getInstance()
    // The files' contents are sent as context, which the user must have allowed.
    if (!studioBot.isContextAllowed(project)) {
      showStudioBotNotification(project, "Sharing project files with the model is not enabled.", NotificationType.WARNING)
      return
    }
    val excludeService = studioBot.aiExcludeService(project)
    val filteredFiles = mapToFiles(file).filterNot { excludeService.isFileExcluded(it) }
    if (filteredFiles.isEmpty()) {
      showStudioBotNotification(project, "No files to send.", NotificationType.INFORMATION)
      return
    }
    runCancellableWithProgressInBackground(project, progressTitle) { sendAndProcessResponse(project, filteredFiles) }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
