/*
 * Reads a file's text for an agent tool call after checking that the file exists, that exclusion
 * rules allow it, and that the user approves. handle delegates to tryHandle, which looks up the
 * path and publishes its file info to fileInfo. It then checks exclusion and loads the document
 * before asking for permission. Each approval status is mirrored into the state flow. If the
 * coroutine is cancelled while permission is still pending, the state becomes Rejected before the
 * cancellation is rethrown. onFileClick opens the same path in an editor.
 */
package com.google.aiplugin.agents.tools.read

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.util.concurrent.CancellationException

class ReadFileToolHandler(
  val context: ToolContext,
  private val localFileSystem: VirtualFileSystem,
  val args: ReadFileArgs,
  override val approvalProvider: SettableApprovalProvider? =
    context.userApprovalProvider as? SettableApprovalProvider,
) : ToolHandlerWithApproval {

  /**
   * Set to the file's name only after a document has been obtained for it.
   */
  private var readFileName: String? = null

  @VisibleForTesting
  val _state = MutableStateFlow(DefaultToolStateWithApproval(true))
  /**
   * Read-only view of _state, written by the permission callback and by handle on cancellation.
   */
  override val state: StateFlow<DefaultToolStateWithApproval> = _state.asStateFlow()

  /**
   * Stays null when the path cannot be resolved, since tryHandle returns before setting it.
   */
  val _fileInfo = MutableStateFlow<ToolFileInfo?>(null)
  val fileInfo: StateFlow<ToolFileInfo?> = _fileInfo.asStateFlow()
  /**
   * Looks the path up only in the local file system, so a file found only through JarFileSystem
   * opens nothing; yields Unit either way.
   */
  val onFileClick =
    {
      LocalFileSystem.getInstance().findFileByPath(args.absolutePath)?.let {
        FileEditorManager.getInstance(context.project).openFile(it, true)
      }
      Unit
    }

  override suspend fun handle(): Response {
    try {
      return tryHandle()
    } catch (e: CancellationException) {
      val lastState = _state.value
      // Only a pending request is turned into Rejected; a state already holding a final decision
      // is left as it is.
      if (lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        _state.value = lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      // Rethrown so cancellation still reaches the caller.
      throw e
    }
  }

  private suspend fun tryHandle(): Response {
    // Local lookup first, then the jar file system; the refresh picks up changes made on disk
    // since the last scan.
    val file = localFileSystem.refreshAndFindFileByPath(args.absolutePath)
      ?: JarFileSystem.getInstance().refreshAndFindFileByPath(args.absolutePath)
      ?:
        return Response.error("file not found", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)

    _fileInfo.value = ToolFileInfo.fromVirtualFile(file, context.project)

    // With the permission model enabled, files outside the project are left to the permission request.
    val exclusionStatus = runReadAction {
      val exclusionStatus = AiExcludeService.getInstance(context.project).getExclusionStatus(file)
      // With the permission flag on, a file outside the project counts as ALLOWED here and is left
      // to the request below; with it off, the call ends with ERR_FILE_NOT_IN_PROJECT.
      if (exclusionStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS &&
        StudioBotFlags.getInstance().isPermissionModelEnabled
      ) {
        AiExcludeService.ExclusionStatus.ALLOWED
      } else {
        exclusionStatus
      }
    }

    if (exclusionStatus != AiExcludeService.ExclusionStatus.ALLOWED) {
      return when (exclusionStatus) {
        AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
          Response.error("file not in project", Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
        }
        AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE -> {
          Response.error(
            "file blocked by aiexclude",
            Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
          )
        }
        AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE -> {
          Response.error(
            "file blocked by gitignore",
            Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
          )
        }
        // Cannot be reached inside the enclosing check, but keeps the when exhaustive.
        AiExcludeService.ExclusionStatus.ALLOWED ->
          throw IllegalStateException()
      }
    }

    // A null document is reported with the same not-found status as a missing path.
    val document =
      runReadAction { FileDocumentManager.getInstance().getDocument(file) }
        ?: return Response.error(
          "could not get document",
          Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )
    this.readFileName = file.name

    // Captured before approval is asked, but returned only if the wait ends in a status other than
    // Rejected.
    val fileContent = document.text
    val permissionRequest =
      FilePermissionRequest.requestRead(
        context = context,
        file = File(args.absolutePath),
      )
    val approvalStatus =
      getAndWaitForPermission(context, permissionRequest, true) {
        // Each reported status replaces the whole state, so observers see both the pending request
        // and the final decision.
        _state.value = DefaultToolStateWithApproval(approvalStatus = it)
      }
    return when (approvalStatus) {
      UserApprovalProvider.ApprovalStatus.Rejected -> {
        Response.error(
          "User rejected the proposed file read.",
          Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
        )
      }
      else -> {
        Response.success(fileContent)
      }
    }
  }

  /**
   * Adds nothing to the interface's default message.
   */
  override fun getMessage(): String? {
    return super.getMessage()
  }
}
