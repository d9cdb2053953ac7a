/*
 * Answers a read-file tool call in one of two ways. A path prefixed with "history:" is looked up
 * in the stored tool history. Any other path is resolved to a virtual file and checked against the
 * project's exclusion rules. Then the whole file, or a clamped 1-based inclusive line range, is
 * read from its document, and the code waits for read permission before returning the text.
 * Observers follow progress through a state flow: Invoked once the file is found, Read from the
 * permission callback, and Error on each failure path.
 */
package com.google.aiplugin.agents.tools.read

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.tools.HistoryService
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.util.concurrent.CancellationException

/**
 * approvalProvider defaults to the context's provider only when that provider is a
 * SettableApprovalProvider, and is null otherwise.
 */
class ReadFileHandlerImpl(
  val context: ToolContext,
  private val localFileSystem: VirtualFileSystem,
  override val args: ReadFileArgs,
  override val approvalProvider: SettableApprovalProvider? =
    context.userApprovalProvider as? SettableApprovalProvider,
) : ReadFileToolHandler {

  /**
   * Set only once a document has been obtained for a real file; it stays null for history reads
   * and for failures before that point.
   */
  private var readFileName: String? = null

  /**
   * Starts as Initializing and is exposed read-only through state.
   */
  private val _state = MutableStateFlow<ReadFileHandlerState>(ReadFileHandlerState.Initializing)

  override val state: StateFlow<ReadFileHandlerState> = _state.asStateFlow()

  override val onFileClick: () -> Unit = {
    navigateToPath(
      context.project,
      args.absolutePath,
      args.startLine,
      localFileSystem,
      false,
    )
  }

  /**
   * Delegates to doHandle so that cancellation can adjust the published state before it
   * propagates.
   */
  override suspend fun handle(): Response {
    try {
      return doHandle()
    } catch (e: CancellationException) {
      // If cancellation arrives while the last published state is a Read still asking for
      // permission, that state is rewritten as Rejected so observers are not left with a pending
      // prompt; every other state is left as it was.
      val lastState = _state.value
      if (lastState is ReadFileHandlerState.Read && lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        _state.value = lastState.copy(
          approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected
        )
      }
      // Rethrown so that cancellation still reaches the caller.
      throw e
    }
  }

  private suspend fun doHandle(): Response {
    // Handle history: ID
    if (args.absolutePath.startsWith("history:")) {
      // For example "history:abc" yields the key "abc".
      return handleHistoryRead(args.absolutePath.substring("history:".length))
    }

    val file: VirtualFile? = findVirtualFile(args.absolutePath, localFileSystem)

    // This failure leaves the state unchanged, because no file info exists yet.
    if (file == null) {
      return Response.error(
        "file not found",
        Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      )
    }

    val project = context.project
    val fileInfo = ToolFileInfo.fromVirtualFile(file, project)
    _state.value = ReadFileHandlerState.Invoked(fileInfo)

    // When the permission model flag is on, a file outside the project or VCS is treated as
    // ALLOWED, so the permission request below decides instead of an immediate error.
    var exclusionStatus =
      runReadAction {
        val status = AiExcludeService.getInstance(project).getExclusionStatus(file)
        if (status == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS &&
          StudioBotFlags.getInstance().isPermissionModelEnabled()
        ) {
          AiExcludeService.ExclusionStatus.ALLOWED
        } else {
          status
        }
      }

    // Each blocked status publishes an Error carrying its own status code and returns an error
    // response with that same code.
    when (exclusionStatus) {
      AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
        _state.value = ReadFileHandlerState.Error(
          fileInfo,
          Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT
        )
        return Response.error(
          "file not in project",
          Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
        )
      }
      AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE -> {
        _state.value = ReadFileHandlerState.Error(
          fileInfo,
          Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
        )
        return Response.error(
          "file blocked by aiexclude",
          Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
        )
      }
      AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE -> {
        _state.value = ReadFileHandlerState.Error(
          fileInfo,
          Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE
        )
        return Response.error(
          "file blocked by gitignore",
          Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
        )
      }
      AiExcludeService.ExclusionStatus.ALLOWED -> {
        val document =
          runReadAction {
            FileDocumentManager.getInstance().getDocument(file)
          }
        // A file without a document is reported as not found.
        if (document == null) {
          _state.value = ReadFileHandlerState.Error(
            fileInfo,
            Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND
          )
          return Response.error(
            "could not get document",
            Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
          )
        }
        readFileName = file.getName()
        // Read the full contents if neither `startLine` or `endLine` were specified.
        val text =
          if (args.startLine == -1 && args.endLine == -1) {
            runReadAction { document.text }
          } else {
            val documentLineCount = document.lineCount
            val startLine = args.startLine.coerceAtLeast(1)
            val endLine =
              if (args.endLine != -1 && args.endLine <= documentLineCount) {
                args.endLine
              } else {
                documentLineCount
              }

            // An inverted range such as 12 to 10 ends the read with an error.
            if (startLine > endLine) {
              _state.value = ReadFileHandlerState.Error(
                fileInfo,
                Response.ToolExecutionStatus.ERR_INVALID_LINE_RANGE
              )
              return Response.error(
                "line range specified is invalid",
                Response.ToolExecutionStatus.ERR_INVALID_LINE_RANGE,
              )
            }
            runReadAction {
              // Lines are converted to 0-based indices. getLineEndOffset excludes the line
              // separator, so the returned text has no trailing newline.
              val startOffset = document.getLineStartOffset(startLine - 1)
              val endOffset = document.getLineEndOffset(endLine - 1)
              document.getText(TextRange(startOffset, endOffset))
            }
          }

        // The text is read before permission is requested. The callback publishes a Read state
        // carrying whatever approval status it receives.
        val approvalStatus = getAndWaitForPermission(
          context,
          FilePermissionRequest.requestRead(
            PermissionChecker.Context(context.project, context.permissions),
            File(args.absolutePath)
          ),
          alreadyChecked = true,
        ) {
          _state.value = ReadFileHandlerState.Read(
            file,
            fileInfo,
            text,
            it
          )
        }

        // Any status other than Rejected returns the text.
        return if (approvalStatus != UserApprovalProvider.ApprovalStatus.Rejected) {
          Response.success(
            text
          )
        } else {
          _state.value = ReadFileHandlerState.Error(
            fileInfo,
            Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
          )
          Response.error(
            "User rejected the proposed file read",
            Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
          )
        }
      }
    }
  }

  private fun handleHistoryRead(historyKey: String): Response {
    val sessionId = context.invocationContext.sessionId
    val historyService = HistoryService.getInstance()

    // The key is split at its first colon. "abc" fetches the result of call "abc", while
    // "path:x:y" fetches argument "path" of call "x:y".
    val colonIndex = historyKey.indexOf(':')
    val content = if (colonIndex == -1) {
      historyService?.getToolCallResult(context.project, sessionId, historyKey)
    } else {
      val argName = historyKey.substring(0, colonIndex)
      val callId = historyKey.substring(colonIndex + 1)
      historyService?.getToolCallArgument(context.project, sessionId, callId, argName)?.toString()
    }

    // This branch is also taken when HistoryService.getInstance returns null, because the safe
    // calls then yield null content.
    if (content == null) {
      _state.value = ReadFileHandlerState.Error(
        null,
        Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND
      )
      return Response.error(
        "History result not found for ID $historyKey",
        Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND
      )
    }

    return Response.success(content)
  }
}
