package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/**
 * What 009 SingleFileEditToolCall's buttons and links do for one edit of a file: the user's choice goes to the
 * approval the edit waits on; the diff and the file open in the IDE.
 */
class SingleFileEditToolController(
  val editFileHandler: SingleFileEditHandler,
  val toolCallId: String,
  val metadata: SmlMetadata,
  val coroutineScope: CoroutineScope,
) {
  val approvalController = ApprovalController()

  inner class ApprovalController {
    fun onManualApproval() = setStatus(ApprovalStatus.ManuallyApproved)

    fun onRejection() = setStatus(ApprovalStatus.Rejected)

    /** Later edits are approved without asking; this one is approved too. */
    fun onEnableAutoApprove() {
      ApplicationManager.getApplication().getService(AgentSettingsService::class.java)?.setAutoApproveEnabled(true)
      setStatus(ApprovalStatus.ManuallyApproved)
    }

    private fun setStatus(status: ApprovalStatus.Decision) {
      val provider = editFileHandler.approvalProvider
      if (provider == null) {
        LOG.warn("Tool call $toolCallId has no approval to set")
        return
      }
      provider.setApprovalStatus(status)
    }
  }

  fun reportManuallyAccepted() = LOG.info("Edit of tool call $toolCallId accepted")

  fun reportRejected() = LOG.info("Edit of tool call $toolCallId rejected")

  fun openInDiffView(project: Project, file: VirtualFile, oldText: String, newText: String) {
    val factory = DiffContentFactory.getInstance()
    DiffManager.getInstance().showDiff(
      project,
      SimpleDiffRequest(file.name, factory.create(project, oldText, file), factory.create(project, newText, file), "Before", "After"),
    )
  }

  fun onFilePathClicked(project: Project, file: VirtualFile, line: Int, column: Int) {
    // The descriptor opens the file with the caret at the given line and column.
    OpenFileDescriptor(project, file, line, column).navigate(true)
  }

  private companion object {
    val LOG = Logger.getInstance(SingleFileEditToolController::class.java)
  }
}
