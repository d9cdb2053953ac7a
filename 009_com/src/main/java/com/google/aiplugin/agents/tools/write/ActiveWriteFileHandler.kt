/*
 * Applies a whole-file write request (an absolute path plus the full new text) after checking the
 * file, showing a diff and getting approval, and reports each step through a state flow. `handle`
 * delegates to `_handle`, which looks the file up and runs `checkAndParseFileChange` on it if it
 * exists. It then publishes a `DiffComputed` state, waits for an approval decision, creates the
 * file if it is missing, and checks it again. The text is then applied inside a write command
 * grouped in a local history action. The state moves from `Initializing` to `Invoked`, then to
 * `DiffComputed` (pending, then decided) or to `Error`. When the critic flag is on, errors
 * introduced by the write are added to the state and the response.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.Diff
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.applyDiffToDocument
import com.android.tools.idea.studiobot.getDiff
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.aiplugin.agents.tools.analyze.Warning
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

/**
 * A [WriteFileHandler] that asks for approval of the requested edit before applying the changes
 * to the document.
 */
internal class ActiveWriteFileHandler(
  override val tool: Tool<*>,
  override val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: WriteFileToolArgs,
) : WriteFileHandler {

  /**
   * Only this handler assigns it; it is exposed for tests, and other readers should use the
   * read-only `state`.
   */
  @VisibleForTesting
  val _state = MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)

  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * A sealed interface to represent the result of the file status check. This is used to
   * encapsulate the different outcomes of a file pre-check before attempting to modify the
   * document.
   */
  sealed interface FileCheckResult {
    // Holds the file's document and the diff from its current text to the requested text.
    class Ok(val document: Document, val diff: Diff) : FileCheckResult

    // By the time this is returned, `checkAndParseFileChange` has already set the `Error` state.
    class Error(val message: String, val executionStatus: Response.ToolExecutionStatus) :
      FileCheckResult

    // Returned only for an existing file whose text already equals the request; no state is set
    // for it.
    class NoChangeNeeded(val message: String) : FileCheckResult
  }

  /**
   * Wraps `_handle` so that cancelling while the user is looking at a pending diff is recorded as
   * a rejection.
   */
  override suspend fun handle(): Response {
    try {
      return _handle()
    } catch (e: CancellationException) {
      // If a change was already proposed (i.e. the user was waiting on a diff), we should
      // mark it as rejected as user intent is clear. If no change was proposed, we don't need to
      // update the state.
      val lastState = _state.value
      // Cancellation in any other state (for example before the diff exists, or after a decision)
      // leaves the state unchanged.
      if (
        lastState is SingleFileEditHandlerState.DiffComputed &&
          lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
      ) {
        _state.value = lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      // re-throw the exception to properly interrupt the agent.
      throw e
    }
  }

  /**
   * Runs the checks in order and returns the first failure: aiexclude, gitignore, outside project
   * or VCS, then a missing document. Each error sets the `Error` state before returning.
   */
  fun checkAndParseFileChange(
    file: File,
    virtualFile: VirtualFile,
    project: Project,
    newText: String,
    isNewFile: Boolean,
  ): FileCheckResult {
    val exclusionStatus =
      AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      val errorMessage = "file blocked by aiexclude"
      _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
      return FileCheckResult.Error(errorMessage, Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }
    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE) {
      val errorMessage = "file blocked by gitignore"
      _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
      return FileCheckResult.Error(errorMessage, Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
    }
    // With the permission model enabled, a file outside the project or VCS roots passes this check
    // and goes on to the document lookup.
    if (
      exclusionStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS &&
        !StudioBotFlags.getInstance().isPermissionModelEnabled
    ) {
      val errorMessage = "file not in project or vcs roots"
      _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
      return FileCheckResult.Error(errorMessage, Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
    }

    // Document access needs a read action; a null document is reported as `ERR_FILE_NOT_FOUND`.
    val document =
      runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
        ?: run {
          val errorMessage = "could not get document"
          _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
          return FileCheckResult.Error(errorMessage, Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        }
    // A just-created file skips this comparison, so a new file written with empty text still
    // yields `Ok` (with an empty diff) instead of `NoChangeNeeded`.
    if (!isNewFile && newText == document.text) {
      return FileCheckResult.NoChangeNeeded(
        "new text is identical to the file's current contents"
      )
    }

    val currentText = document.text
    // The diff is taken against the document text, which may include unsaved editor changes rather
    // than only the disk contents.
    val diff = getDiff(currentText, newText)
    return FileCheckResult.Ok(document, diff)
  }

  /**
   * Suspends while waiting for approval; a rejection or any failed check returns an error response
   * before anything is written.
   */
  suspend fun _handle(): Response {
    val project = context.project
    val file = File(args.absolutePath)
    _state.value = SingleFileEditHandlerState.Invoked(file, project)

    // First, perform a quick pre-check on the existing file, if there is one.
    val virtualFile = fileSystem.refreshAndFindFileByPath(args.absolutePath)
    val diff =
      if (virtualFile != null) {
        when (
          val fileCheckResult =
            checkAndParseFileChange(file, virtualFile, project, args.text, isNewFile = false)
        ) {
          is FileCheckResult.Error -> {
            val errorMessage = fileCheckResult.message
            val errorExecutionStatus = fileCheckResult.executionStatus
            _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
            return Response.error(errorMessage, errorExecutionStatus)
          }
          is FileCheckResult.NoChangeNeeded -> {
            // Shows an empty diff (the text against itself, zero counts) as auto-approved, so no
            // approval prompt appears and nothing is written.
            val fileInfo = ToolFileInfo.fromVirtualFile(virtualFile, project)
            _state.value =
              SingleFileEditHandlerState.DiffComputed(
                file,
                fileInfo,
                args.text,
                Diff(args.text, args.text, "", 0, 0),
                project,
                isNewFile = false,
                approvalStatus = UserApprovalProvider.ApprovalStatus.AutoApproved,
              )
            return Response.success("file already contains the specified content")
          }
          is FileCheckResult.Ok -> {
            fileCheckResult.diff
          }
        }
      } else {
        // A missing file is diffed against empty text, so the whole requested text appears as
        // added.
        getDiff(/*current=*/ "", /*new=*/ args.text)
      }

    val isNewFile = virtualFile == null
    val fileInfo = virtualFile?.let { ToolFileInfo.fromVirtualFile(it, project) }

    // Under the permission model, the permission request decides. Otherwise, the provider's
    // current status is used, or auto-approval when there is no provider.
    val initialApprovalStatus =
      if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
        getPermissionApproval(context, permissionRequest)
      } else {
        context.userApprovalProvider?.approvalStatus
          ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }

    // Sending update with the calculated diff after the pre-check passed.
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        file,
        fileInfo,
        args.text,
        diff,
        project,
        isNewFile,
        initialApprovalStatus,
      )

    // A status that is already a `Decision` is used directly. Otherwise (for example
    // `AskForPermission`), this suspends on the provider; this wait is where `handle` catches
    // cancellation.
    val approvalDecision: UserApprovalProvider.ApprovalStatus.Decision =
      (initialApprovalStatus as? UserApprovalProvider.ApprovalStatus.Decision)
        ?: (context.userApprovalProvider
          ?.waitForApprovalDecision()
          ?: UserApprovalProvider.ApprovalStatus.AutoApproved)

    // Update the DiffComputed state with the final approval status.
    val approvedState =
      SingleFileEditHandlerState.DiffComputed(
        file,
        fileInfo,
        args.text,
        diff,
        project,
        isNewFile,
        approvalDecision,
      )
    // Kept so that `fileInfo` can be filled in later for a new file without rebuilding the state.
    _state.value = approvedState

    // A rejection returns before the file is created or changed.
    if (approvalDecision == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response.error(
        "User rejected the proposed change.",
        status = Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    // Apply the changes
    val virtualFileToWrite =
      virtualFile
        ?: try {
          // Runs only when no file was found. An `IOException` and a null result both end with
          // `ERR_IO_EXCEPTION`.
          createFile(this, fileSystem, args.absolutePath)
        } catch (e: IOException) {
          val errorMessage = "could not create file: " + e.message
          _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
          return Response.error(errorMessage, Response.ToolExecutionStatus.ERR_IO_EXCEPTION)
        }
    if (virtualFileToWrite == null) {
      val errorMessage = "could not create file"
      _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
      return Response.error(errorMessage, Response.ToolExecutionStatus.ERR_IO_EXCEPTION)
    }

    // Re-check the file status after potentially creating it.
    val fileCheckResult =
      checkAndParseFileChange(file, virtualFileToWrite, project, args.text, isNewFile)
    // For a new file this is the first exclusion and document check, because those checks need an
    // actual `VirtualFile`.
    if (fileCheckResult is FileCheckResult.Error) {
      // If the file was just created, delete it again.
      if (isNewFile) {
        // Removes the file that was just created, so a blocked path is not left with an empty
        // file.
        writeAction { virtualFileToWrite.delete(this) }
      }
      val errorMessage = fileCheckResult.message
      val errorExecutionStatus = fileCheckResult.executionStatus
      _state.value = SingleFileEditHandlerState.Error(file, errorMessage, project)
      return Response.error(errorMessage, errorExecutionStatus)
    }
    // Reachable only for an existing file, because new files skip the comparison; it happens when
    // the document came to match the request during approval.
    if (fileCheckResult is FileCheckResult.NoChangeNeeded) {
      _state.value =
        SingleFileEditHandlerState.DiffComputed(
          file,
          fileInfo,
          args.text,
          Diff(args.text, args.text, "", 0, 0),
          project,
          isNewFile,
          UserApprovalProvider.ApprovalStatus.AutoApproved,
        )
      return Response.success("file already contains the specified content")
    }
    // The cast holds because the `Error` and `NoChangeNeeded` cases have already returned.
    val document = (fileCheckResult as FileCheckResult.Ok).document

    // Update the fileInfo in the state if this is a new file.
    if (isNewFile) {
      val newFileInfo = ToolFileInfo.fromVirtualFile(virtualFileToWrite, project)
      // `fileInfo` was null for a new file until it existed on disk.
      _state.value = approvedState.copy(fileInfo = newFileInfo)
    }

    // Takes the critic baseline before writing; null means the critic is off, which also skips the
    // flush and the later analysis.
    val errorsBeforeWrite =
      if (StudioBotFlags.getInstance().isAgentCriticEnabled) FileCritic.analyzeFile(project, virtualFileToWrite) else null

    // Marks the following edit as AI code generation for the metrics listener.
    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
    )

    // Groups the write under one local history action; `finish` in `finally` closes it even if the
    // write command throws.
    val action =
      LocalHistory.getInstance().startAction("Agent Mode - write file", DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      WriteCommandAction.runWriteCommandAction(
        project,
        AgentsCoreBundle.message("sml.studiobot.tools.file.edit.command.name", file.name),
        null,
        {
          // The whole requested text is applied and then saved to disk within the same undoable
          // command.
          applyDiffToDocument(document, args.text)
          FileDocumentManager.getInstance().saveDocument(document)
          // Flush the document edits before the critic analyzes the file.
          if (errorsBeforeWrite != null) {
            // Commits the document edits before the critic's second analysis reads the file.
            FileCritic.flushDocumentEdits(project, document)
          }
        },
      )
    } finally {
      action.finish()
    }

    // After applying the changes, check for new errors and notify the LLM as a feedback loop.
    val errorChanges =
      errorsBeforeWrite?.let {
        // Compares against the baseline so that only errors the write introduced are reported.
        FileCritic.analyzeChanges(project, virtualFileToWrite, previous = it)
      }
    val newErrors = errorChanges?.introduced.orEmpty()
    // Only `ERROR` severity reaches the state. For example, one new warning and no new errors
    // leaves the state unchanged, but the response still describes the warning.
    val errorStrings = newErrors.filter { it.severity == Warning.Severity.ERROR }.map { it.description }

    // If errors are found, update the final state to give the user immediate feedback.
    if (errorStrings.isNotEmpty()) {
      val currentState = _state.value
      // Updates the state only if it is still a `DiffComputed` state.
      if (currentState is SingleFileEditHandlerState.DiffComputed) {
        _state.value = currentState.copy(newErrors = errorStrings)
      }
    }

    // Records the diff computed before approval, and whether the change went through without the
    // user deciding.
    val fileChange =
      FileChange(
        virtualFileToWrite,
        diff,
        isNewFile,
        isAutoApproved = approvalDecision == UserApprovalProvider.ApprovalStatus.AutoApproved,
      )

    // Add the change to the context's change list, if there is one.
    context.changes?.add(fileChange)

    // The write succeeded either way; when errors were introduced, the success message is extended
    // by `describe`.
    return if (errorChanges == null || errorChanges.introduced.isEmpty()) {
      Response.success(
        "file was written",
        changes = listOf(fileChange),
      )
    } else {
      val message =
        errorChanges.describe(
          "file was written"
        )
      Response.success(message, changes = listOf(fileChange))
    }
  }
}
