/*
 * Writes the full text supplied in the tool arguments into one file through the IDE document
 * layer, creating the file when the path does not yet resolve, and publishes each stage of that
 * work on a state flow. handle delegates to _handle, which goes from Invoked to a computed diff,
 * waits for user approval, creates the file if needed, and checks it again before writing.
 * checkAndParseFileChange is called for both checks; every refusal it finds sets an Error state
 * and returns the matching status. The write runs inside a write command wrapped in a
 * local-history action, and the result is recorded in the context's change list.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.Diff
import com.google.aiplugin.agents.tools.FileChange
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.Approval
import com.google.aiplugin.agents.tools.getDiff
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.search.GlobalSearchScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

/**
 * Handler that performs the intended write action and then yields a stream of state
 * changes that reflect key steps in the code editing flow.
 *
 * @param fileSystem The file system on which the action runs.
 * @param args The tool arguments.
 */
class ActiveWriteFileHandler(
  override val tool: Tool<*>,
  override val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  val args: WriteFileToolArgs
) : WriteFileHandler {

  /**
   * Mutable backing flow. It starts as Initializing and only this handler assigns it, while
   * observers read it through the read-only state view below.
   */
  @VisibleForTesting
  val _state = MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  override suspend fun handle(): Response {
    try {
      return _handle()
    } catch (e: CancellationException) {
      // A DiffComputed state whose diffApplied is still null is settled to false before the
      // cancellation is rethrown, so the flow does not end on an undecided proposal.
      val responseCreated = _state.value
      if (responseCreated is SingleFileEditHandlerState.DiffComputed
        && responseCreated.diffApplied == null
      ) {
        _state.value = responseCreated.copy(diffApplied = false)
      }
      throw e
    }
  }

  /** Possible results of a file check. */
  sealed interface FileCheckResult {
    class Ok(val document: Document, val diff: Diff) : FileCheckResult
    class Error(val message: String, val executionStatus: Response.ToolExecutionStatus) :
      FileCheckResult
  }

  /**
   * Checks that a [VirtualFile] can be modified and parses its contents into a data structure we
   * can interact with.
   *
   * @param newText string to replace the contents of the file, unless that value is identical to
   *   the current text of an existing file, which is an error
   * @param isNewFile indicates whether the [file] is newly created
   */
  fun checkAndParseFileChange(
    file: VirtualFile,
    project: Project,
    newText: String,
    isNewFile: Boolean
  ): FileCheckResult {
    // Files outside the project's content scope are refused before any other check.
    if (
      !runReadAction {
          // Files outside the project scope are refused first, before the aiexclude and document
          // lookups.
          GlobalSearchScope.projectScope(project).contains(file)
        }
    ) {
      val errorMessage = "file not in project"
      _state.value =
        SingleFileEditHandlerState.Error(
          args.absolutePath,
          errorMessage,
          project
        )
      return FileCheckResult.Error(errorMessage, ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
    }
    if (
      runReadAction {
          AiExcludeService.getInstance(context.project).isFileExcluded(file)
        }
    ) {
      val errorMessage = "file blocked by aiexclude"
      _state.value =
        SingleFileEditHandlerState.Error(args.absolutePath, errorMessage, project)
      return FileCheckResult.Error(errorMessage, ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }
    // A null document means the IDE could not load the file as text. It is reported as not found.
    val document = runReadAction {
        FileDocumentManager.getInstance().getDocument(file)
      }
    if (document == null) {
      val errorMessage = "could not get document"
      _state.value =
        SingleFileEditHandlerState.Error(args.absolutePath, errorMessage, project)
      return FileCheckResult.Error(errorMessage, ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }
    val documentText = document.text
    // New files skip this check because a freshly created file is empty. For example, writing ""
    // to a new file compares "" with "" but still passes.
    if (!isNewFile && newText == documentText) {
      val errorMessage = "new text is identical to the file's current contents"
      _state.value =
        SingleFileEditHandlerState.Error(args.absolutePath, errorMessage, project)
      return FileCheckResult.Error(
        errorMessage, ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT)
    }
    // The diff runs from the document's current text to the proposed text. It is the same diff
    // shown for approval and later recorded as the change.
    val diff = getDiff(documentText, newText)
    return FileCheckResult.Ok(document, diff)
  }

  suspend fun _handle(): Response {
    val project = context.project
    _state.value =
      SingleFileEditHandlerState.Invoked(
        args.absolutePath,
        project
      )
    // A null result means nothing exists at the path, so the code takes the new-file route.
    val virtualFile = fileSystem.refreshAndFindFileByPath(args.absolutePath)
    val diff =
      if (virtualFile != null) {
        // This first check only runs for an existing file, and it runs before the user is asked. A
        // refused file therefore never reaches approval.
        when (val checkResult = checkAndParseFileChange(virtualFile, project, args.text, false)) {
          is FileCheckResult.Error -> {
            return Response(
                executionStatus = checkResult.executionStatus,
                message = checkResult.message
              )
              .also {
                _state.value =
                  SingleFileEditHandlerState.Error(args.absolutePath, checkResult.message, project)
              }
          }
          is FileCheckResult.Ok -> checkResult.diff
        }
      } else {
        // Creating a new file
        getDiff("", args.text)
      }
    // The last argument marks whether the file is new. The first DiffComputed carries no approval
    // outcome yet.
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        args.absolutePath,
        args.text,
        diff,
        virtualFile,
        project,
        virtualFile == null,
      )
    // With no approval provider, the change is treated as approved without asking.
    val approval = context.userApprovalProvider?.waitForApproval() ?: Approval.Approved
    val approvedState =
      SingleFileEditHandlerState.DiffComputed(
        args.absolutePath,
        args.text,
        diff,
        virtualFile,
        project,
        virtualFile == null,
        approval == Approval.Approved
      )
    _state.value = approvedState
    // A rejection returns without an Error state, so the flow stays on the DiffComputed state that
    // records the refusal.
    if (approval != Approval.Approved) {
      return Response(
        executionStatus = ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
        message = "User rejected the proposed change."
      )
    }
    // The file is created only after approval, so a rejected proposal leaves no new file on disk.
    val virtualFileForWriting =
      virtualFile
        ?: try {
          createFile(fileSystem, args.absolutePath)
        } catch (e: IOException) {
          val errorMessage = "could not create file: ${e.message}"
          _state.value =
            SingleFileEditHandlerState.Error(
              args.absolutePath,
              errorMessage,
              project
            )
          return Response(
            executionStatus = ToolExecutionStatus.ERR_IO_EXECPTION,
            message = errorMessage
          )
        }

    if (
      virtualFileForWriting == null
    ) {
      val errorMessage = "could not create file"
      _state.value =
        SingleFileEditHandlerState.Error(args.absolutePath, errorMessage, project)
      return Response(
        executionStatus = ToolExecutionStatus.ERR_IO_EXECPTION,
        message = errorMessage
      )
    }

    // This second check covers a file created just now, which could not be checked for scope or
    // aiexclude before it existed. For an existing file, it re-reads the document so the write
    // targets its current text.
    val document =
      when (
        val checkResult =
          checkAndParseFileChange(
            virtualFileForWriting,
            project,
            args.text,
            isNewFile = virtualFile == null
          )
      ) {
        is FileCheckResult.Error -> {
          // A file created for this write is removed again when the checks refuse it.
          if (virtualFile == null) {
            // Deletion goes through a write command because the virtual file system must be
            // changed under write access.
            WriteCommandAction.runWriteCommandAction(project) {
              try {
                virtualFileForWriting.delete(this)
              } catch (e: IOException) {
                // Best effort; the error response below is returned either way.
              }
            }
          }
          return Response(
              executionStatus = checkResult.executionStatus,
              message = checkResult.message
            )
            .also {
              _state.value =
                SingleFileEditHandlerState.Error(args.absolutePath, checkResult.message, project)
            }
        }
        is FileCheckResult.Ok -> checkResult.document
      }

    // The approved state is republished with the newly created file so observers can refer to it.
    if (virtualFile == null) {
      _state.value =
        approvedState.copy(
          existingFile = virtualFileForWriting
        )
    }

    // Marks the coming edit as AI code generation for the editing-action listener before the
    // document changes.
    AiCodeEditingActionListener.setCodeEditingAction(AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION)
    // The local-history action groups the write under one named entry. Its finish runs in the
    // finally block even if the write throws.
    val action = LocalHistory.getInstance().startAction("Agent Mode - write file", DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      WriteCommandAction.runWriteCommandAction(project) {
        // Replacing the whole text and then saving pushes the document contents to disk, not just
        // to the in-memory document.
        document.setText(args.text)
        FileDocumentManager.getInstance().saveDocument(document)
      }
    } finally {
      action.finish()
    }
    // The change is recorded only when the context has a change list. The last flag tells
    // consumers that the file was created by this write.
    context.changes?.add(
      FileChange(
        virtualFileForWriting,
        diff,
        virtualFile == null
      )
    )
    return Response("file was written", executionStatus = ToolExecutionStatus.OK)
  }
}
