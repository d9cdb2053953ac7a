/*
 * Deletes a single file for an agent tool call after checking that it exists, that it is not a
 * directory, its exclusion status and the user's approval, and reports progress through a state
 * flow. The handle method wraps _handle; on cancellation it turns a still-pending permission
 * prompt into a rejection before rethrowing. The _handle method moves the state from Initializing
 * to Invoked to DiffComputed, with a diff from the file's current text to empty text. It then
 * waits for a decision, records a FileChange, and deletes the file inside a write command that is
 * wrapped in a local-history action.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus.ALLOWED
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiff
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.util.concurrent.CancellationException

/** A [DeleteFileHandler] representing an ongoing file deletion. */
class ActiveDeleteFileHandler(
  override val tool: Tool<*>,
  override val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: DeleteFileArgs,
) : DeleteFileHandler {

  /** Mutable backing state of [state], exposed so tests can observe its transitions. */
  @VisibleForTesting
  val _state: MutableStateFlow<SingleFileEditHandlerState> =
    MutableStateFlow(SingleFileEditHandlerState.Initializing)

  /**
   * Read-only view of the same flow, so observers see each state assigned to _state.
   */
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /** Performs the task defined in this invocation. */
  override suspend fun handle(): Response =
    try {
      _handle()
    } catch (e: CancellationException) {
      // Modify the SingleFileEditHandlerState.DiffComputed state to inform the user that the action
      // was cancelled.
      val lastState = _state.value
      // Only a DiffComputed state still asking for permission is switched to Rejected, so the
      // prompt stops waiting. Every other state is left as it was, and the exception is always
      // rethrown so cancellation propagates.
      if (
        lastState is SingleFileEditHandlerState.DiffComputed &&
          lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
      ) {
        _state.value =
          lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      throw e
    }

  /** Internal implementation for `handle`. */
  private suspend fun _handle(): Response {
    val project = context.project
    _state.value = SingleFileEditHandlerState.Invoked(File(args.absolutePath), project)

    // The lookup refreshes the virtual file system first, so a file that changed on disk outside
    // the IDE is still found. A null result ends the call as "file not found".
    val file =
      runReadAction { fileSystem.refreshAndFindFileByPath(args.absolutePath) }
        ?: return Response.error("file not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    if (file.isDirectory) {
      return Response.error(
        "path is a directory, not a file",
        ToolExecutionStatus.ERR_FILE_IS_DIRECTORY,
      )
    }
    when (AiExcludeService.getInstance(context.project).getExclusionStatus(file)) {
      ALLOWED -> {
        /* Continue with the deletion flow */
      }
      // Files outside the project or VCS fail here only when the permission model is off. When it
      // is on, they fall through to the permission request below.
      NOT_IN_PROJECT_OR_VCS -> {
        if (!StudioBotFlags.getInstance().isPermissionModelEnabled()) {
          return Response.error("file not in project", ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
        }
      }
      EXCLUDED_BY_AIEXCLUDE ->
        return Response.error(
          "file blocked by aiexclude",
          ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
        )
      EXCLUDED_BY_GITIGNORE ->
        return Response.error(
          "file blocked by gitignore",
          ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
        )
    }

    // When no document is available for the file, the original content is taken as empty text.
    val document = runReadAction { FileDocumentManager.getInstance().getDocument(file) }
    val originalContent = document?.text ?: ""
    val newContent = ""
    // The new content is always empty, so the diff removes every line. For example, a three-line
    // file yields a diff deleting all three lines.
    val diff = getDiff(originalContent, newContent)

    // With the permission model on, approval comes from the DELETE permission request built by
    // DeleteFileHandler. Otherwise it comes from the provider's current status, and the call is
    // AutoApproved when there is no provider.
    val initialApprovalStatus =
      if (StudioBotFlags.getInstance().isPermissionModelEnabled()) {
        getPermissionApproval(context, permissionRequest)
      } else {
        context.userApprovalProvider?.approvalStatus
          ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }

    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        file = File(args.absolutePath),
        fileInfo = ToolFileInfo.fromVirtualFile(file, project),
        newText = newContent,
        diff = diff,
        project = project,
        isNewFile = false,
        approvalStatus = initialApprovalStatus,
      )

    // A status that is already a Decision is used as is. Otherwise the call suspends until the
    // provider decides, and a missing provider counts as AutoApproved.
    val finalApprovalStatus: UserApprovalProvider.ApprovalStatus.Decision =
      when (initialApprovalStatus) {
        is UserApprovalProvider.ApprovalStatus.Decision -> initialApprovalStatus
        else ->
          context.userApprovalProvider?.waitForApprovalDecision()
            ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }

    // The cast relies on the DiffComputed state assigned above still being the current value.
    _state.value =
      (_state.value as SingleFileEditHandlerState.DiffComputed).copy(
        approvalStatus = finalApprovalStatus,
      )

    if (finalApprovalStatus == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response.error(
        "User rejected the proposed change.",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    // isAutoApproved is true only for AutoApproved, not for a decision the user made explicitly.
    val change =
      FileChange(
        file = file,
        diff = diff,
        isCreateNewFile = false,
        isAutoApproved = finalApprovalStatus == UserApprovalProvider.ApprovalStatus.AutoApproved,
      )

    // The change is recorded before the deletion runs. When context.changes is null, the change is
    // not added to it.
    context.changes?.add(change)
    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION,
    )

    // The deletion is grouped under a labelled local-history action. The finally block closes the
    // action even if the delete throws.
    val action =
      LocalHistory.getInstance().startAction("Agent Mode - delete file", DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      // The virtual file is deleted inside a write command on the project, with this handler
      // passed as the requestor.
      WriteCommandAction.runWriteCommandAction(context.project) { file.delete(this) }
    } finally {
      action.finish()
    }
    return Response.success("file was deleted", changes = listOf(change))
  }
}
