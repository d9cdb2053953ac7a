/*
 * Replaces every occurrence of a given string in one project file after the user approves, and
 * publishes each stage through a state flow. handle wraps _handle so that a cancellation while a
 * diff is pending is recorded before the exception is rethrown. _handle runs a chain of checks:
 * file lookup, project membership, aiexclude, document and occurrence. Each failure sets an Error
 * state and returns a Response with its own status. On success it emits DiffComputed, waits for
 * approval, records the outcome and writes the document inside a local history action.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.FileChange
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.Approval.Approved
import com.google.aiplugin.agents.tools.getDiff
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.search.GlobalSearchScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

/**
 * IO and UI state machine that replaces text in an existing project file.
 *
 * The replacement is computed as a diff, shown for user approval, and written to the file's
 * document once approved.
 */
class ActiveReplaceTextHandler(
  override val tool: Tool<*>,
  override val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  val args: ReplaceTextArgs,
) : ReplaceTextHandler {
  /**
   * Mutable backing flow, visible for tests; it starts as Initializing, and callers observe it
   * only through the read-only state view.
   */
  @VisibleForTesting
  val _state: MutableStateFlow<SingleFileEditHandlerState> =
    MutableStateFlow(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * Only handles CancellationException; any other exception from _handle propagates unchanged.
   */
  override suspend fun handle(): Response {
    try {
      return _handle()
    } catch (e: CancellationException) {
      // Only a DiffComputed whose diffApplied is still null is changed, so a cancellation after
      // the approval outcome was recorded leaves that outcome intact.
      val lastState = _state.value
      if (
        lastState is SingleFileEditHandlerState.DiffComputed &&
          lastState.diffApplied == null
      ) {
        _state.value = lastState.copy(diffApplied = false)
      }
      // Rethrowing keeps coroutine cancellation working for the caller.
      throw e
    }
  }

  suspend fun _handle(): Response {
    val project = context.project
    _state.value =
      SingleFileEditHandlerState.Invoked(path = args.absolutePath, project = project)

    val file =
      try {
        // A refresh is done before the lookup. A null result, meaning no such file, falls through
        // to the run block below. An IOException is reported as ERR_IO_EXECPTION.
        fileSystem.refreshAndFindFileByPath(args.absolutePath)
      } catch (e: IOException) {
        val errorMessage = "error accessing file: ${e.message}"

        _state.value =
          SingleFileEditHandlerState.Error(
            path = args.absolutePath,
            error = errorMessage,
            project = project,
          )
        return Response(
          message = null,
          error = errorMessage,
          status = Response.ToolExecutionStatus.ERR_IO_EXECPTION,
        )
      } ?: run {
        val errorMessage = "file not found"
        _state.value =
          SingleFileEditHandlerState.Error(
            path = args.absolutePath,
            error = errorMessage,
            project = project,
          )
        return Response(
          message = null,
          error = errorMessage,
          status = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )
      }

    // Files outside the project's all scope are rejected before anything is read; the scope query
    // runs inside a read action.
    if (!runReadAction { GlobalSearchScope.allScope(project).contains(file) }) {
      val errorMessage = "file not in project"
      _state.value =
        SingleFileEditHandlerState.Error(
          path = args.absolutePath,
          error = errorMessage,
          project = project,
        )
      return Response(
        message = null,
        error = errorMessage,
        status = Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
      )
    }

    val exclusionStatus =
      runReadAction { AiExcludeService.getInstance(context.project).getExclusionStatus(file) }
    // A blocked exclusion status stops the tool with ERR_FILE_BLOCKED_BY_AI_EXCLUDE and the
    // document is never touched.
    if (exclusionStatus.isBlocked(stopForBlock = true)) {
      val errorMessage = "file blocked by aiexclude"
      _state.value =
        SingleFileEditHandlerState.Error(
          path = args.absolutePath,
          error = errorMessage,
          project = project,
        )
      return Response(
        message = null,
        error = errorMessage,
        status = Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      )
    }

    // Get the Document for the file.
    val document: Document? = runReadAction { FileDocumentManager.getInstance().getDocument(file) }
    // This returns the same ERR_FILE_NOT_FOUND status as a missing file, so only the error message
    // tells the two cases apart.
    if (document == null) {
      val errorMessage = "could not get document"
      _state.value =
        SingleFileEditHandlerState.Error(
          path = args.absolutePath,
          error = errorMessage,
          project = project,
        )
      return Response(
        message = null,
        error = errorMessage,
        status = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      )
    }

    // Edit the text: just perform a simple replacement
    // TODO: should we handle whitespaces better?
    val oldText = document.text
    // This is a plain, case-sensitive substring test. An empty args.oldText always passes it, and
    // the replace below then inserts newText between every character, so "ab" becomes "XaXbX" for
    // newText "X".
    if (!oldText.contains(args.oldText)) {
      val errorMessage = "no occurrences found"
      _state.value =
        SingleFileEditHandlerState.Error(
          path = args.absolutePath,
          error = errorMessage,
          project = project,
        )
      return Response(
        message = null,
        error = errorMessage,
        status = Response.ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      )
    }
    // Replaces every occurrence, not just the first, and matches case like the check above. For
    // example, oldText "foo" in "foo foo" yields two replacements.
    val newText = oldText.replace(args.oldText, args.newText)
    val diff = getDiff(oldText = document.text, newText = newText)
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        path = args.absolutePath,
        newText = newText,
        diff = diff,
        virtualFile = file,
        project = project,
        false,
      )

    // With no approval provider configured, the change counts as approved without asking.
    val approval = (context.userApprovalProvider?.waitForApproval() ?: Approved)
    // Republishes the same diff with the decision recorded: diffApplied is true only for Approved,
    // so a rejection shows false.
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        path = args.absolutePath,
        newText = newText,
        diff = diff,
        virtualFile = file,
        project = project,
        false,
        diffApplied = approval == Approved,
      )
    val isApproved = approval == Approved
    if (!isApproved) {
      return Response(
        message = null,
        error = "User rejected the proposed change.",
        status = Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    val history = LocalHistory.getInstance()
    // Tags the upcoming edit as an AI code generation action before the document changes.
    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
    )
    // Opens a labelled local history action so the write can be found and reverted as one step.
    val changeId =
      history.startAction("Agent Mode - replace text", DEFAULT_GEMINI_ACTIVITY_ID)

    try {
      // Apply the edits in the context of a write command action.
      WriteCommandAction.runWriteCommandAction(project) {
        // The whole document text is replaced, and then saveDocument flushes it to disk.
        document.text = newText
        FileDocumentManager.getInstance().saveDocument(document)
      }
    } finally {
      // Finishing in finally closes the history action even if the write command throws.
      changeId.finish()
    }

    // The change is recorded only after a successful write; nothing is recorded when
    // context.changes is null.
    context.changes?.add(FileChange(file, diff, false))
    return Response(
      message = "file was written",
      error = null,
      status = Response.ToolExecutionStatus.OK,
    )
  }
}
