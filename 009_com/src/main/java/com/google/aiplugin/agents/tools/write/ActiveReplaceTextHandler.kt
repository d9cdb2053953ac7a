/*
 * Applies one find-and-replace edit to a single file for an agent tool and reports its progress
 * through a state flow. The handler resolves the file and refuses it when exclusion rules or a
 * missing document forbid the edit. It then checks that the old text occurs, computes a diff and
 * waits for an approval decision before writing. The write runs inside a write command wrapped in
 * a local history action, and it searches for the text again because the document may have changed
 * while approval was pending. When the critic flag is on, errors introduced by the edit are found
 * by comparing analyses taken before and after the write.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.FileChange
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
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

class ActiveReplaceTextHandler(
  override val tool: Tool<*>,
  override val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: ReplaceTextArgs,
) : ReplaceTextHandler {
  /**
   * Backing flow for state, exposed for tests. It goes from Initializing to Invoked, then to Error
   * or DiffComputed, and a DiffComputed may later be replaced by a copy that carries new errors.
   */
  @VisibleForTesting
  val _state =
    MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * On cancellation, a last state that is still asking for permission is switched to Rejected, so
   * the published state no longer shows a pending request. The exception is then rethrown so that
   * cancellation still propagates.
   */
  override suspend fun handle(): Response =
    try {
      _handle()
    } catch (e: CancellationException) {
      (_state.value as? SingleFileEditHandlerState.DiffComputed)?.let { lastState ->
        if (lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
          _state.value = lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
        }
      }
      throw e
    }

  suspend fun _handle(): Response {
    val project = context.project
    val file = File(args.absolutePath)
    _state.value = SingleFileEditHandlerState.Invoked(file, project)

    // Refreshing before the lookup lets a file changed outside the IDE be found with its current
    // content; an IOException becomes an ERR_IO_EXCEPTION response.
    val virtualFile = try {
      fileSystem.refreshAndFindFileByPath(args.absolutePath)
    } catch (e: IOException) {
      val message = "error accessing file: ${e.message}"
      _state.value = SingleFileEditHandlerState.Error(file, message, project)
      return Response.error(message, Response.ToolExecutionStatus.ERR_IO_EXCEPTION)
    }
    if (virtualFile == null) {
      _state.value = SingleFileEditHandlerState.Error(file, "file not found", project)
      return Response.error("file not found", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }

    val aiExcludeServiceStatus =
      AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
    if (aiExcludeServiceStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      val message = "file blocked by aiexclude"
      _state.value = SingleFileEditHandlerState.Error(file, message, project)
      return Response.error(
        message,
        Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      )
    }

    if (aiExcludeServiceStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE) {
      val message = "file blocked by gitignore"
      _state.value = SingleFileEditHandlerState.Error(file, message, project)
      return Response.error(message, Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
    }

    // Files outside the project or VCS are refused here only when the permission model is off;
    // with it on, they go on to the permission request below.
    if (
      aiExcludeServiceStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS &&
        !StudioBotFlags.getInstance().isPermissionModelEnabled
    ) {
      val message = "file not in project"
      _state.value = SingleFileEditHandlerState.Error(file, message, project)
      return Response.error(
        message,
        Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
      )
    }

    // Document access must happen inside a read action.
    val document =
      runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
    if (document == null) {
      val message = "could not get document"
      _state.value = SingleFileEditHandlerState.Error(file, message, project)
      return Response.error(message, Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }

    // Only one leading backslash-newline is stripped from each text, so "\\\nfoo" becomes "foo";
    // any later occurrences are kept.
    val oldText = args.oldText.removePrefix("\\\n")
    val newText = args.newText.removePrefix("\\\n")

    val documentText = document.text
    // The match is exact and case-sensitive, and an empty oldText always counts as found.
    if (!documentText.contains(oldText)) {
      // Attempt to provide a more helpful error message with a "did you mean?" suggestion.
      val diagnostic = generateReplacementErrorDiagnostic(documentText, oldText)

      _state.value = SingleFileEditHandlerState.Error(file, "no occurrences found", project)
      return Response.error(
        "Failed to replace text: no occurrences found\n$diagnostic",
        Response.ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      )
    }

    // Only the first occurrence is replaced: with document "a b a", oldText "a" and newText "c",
    // the result is "c b a".
    val replacementContent = documentText.replaceFirst(oldText, newText)

    val diff = getDiff(document.text, replacementContent)

    // From here on, args is the file info passed into the states and no longer the constructor's
    // replace arguments.
    val args = ToolFileInfo.fromVirtualFile(virtualFile, project)

    // With the permission model on, the status comes from the permission request; otherwise it
    // comes from the user approval provider, and AutoApproved is used when there is no provider.
    val initialApprovalStatus =
      if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
        context.getPermissionApproval(permissionRequest)
      } else {
        context.userApprovalProvider?.approvalStatus ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }

    // Publishing the diff before waiting lets observers show the proposed change together with its
    // pending status.
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        file,
        args,
        replacementContent,
        diff,
        project,
        false,
        initialApprovalStatus,
      )

    // A status that is already a Decision is used as it is; otherwise this suspends on the
    // provider, and a missing provider or a null result counts as AutoApproved.
    val approvalDecision =
      (initialApprovalStatus as? UserApprovalProvider.ApprovalStatus.Decision)
        ?: context.userApprovalProvider?.waitForApprovalDecision()
        ?: UserApprovalProvider.ApprovalStatus.AutoApproved
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        file,
        args,
        replacementContent,
        diff,
        project,
        false,
        approvalDecision,
      )

    // On rejection the state stays DiffComputed with Rejected, and nothing is written.
    if (approvalDecision == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response.error(
        "User rejected the proposed change.",
        Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    // The analysis before the write is the baseline for the comparison that follows it; null means
    // the critic is off, so the flush and the comparison are skipped.
    val errorsBeforeWrite =
      if (StudioBotFlags.getInstance().isAgentCriticEnabled) {
        FileCritic.analyzeFile(project, virtualFile)
      } else {
        null
      }

    // Set to a diagnostic when oldText is no longer found at write time.
    var occurrenceNotFoundError: String? = null
    // The history action is finished in finally, so it closes even if the write command throws.
    LocalHistory.getInstance().let {
      AiCodeEditingActionListener.setCodeEditingAction(
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
      )
      val historyAction = it.startAction("Agent Mode - replace text", DEFAULT_GEMINI_ACTIVITY_ID)
      try {
        WriteCommandAction.runWriteCommandAction(
          project,
          AgentsCoreBundle.message(
            "sml.studiobot.tools.file.edit.command.name",
            file.name,
          ),
          null,
          Runnable {
            // The text is searched again at write time, because it may have changed while approval
            // was pending. The offset is that of the first occurrence in the current text, while
            // the diff and replacementContent still come from the earlier text.
            val currentText = document.text
            val offset = currentText.indexOf(oldText)
            if (offset == -1) {
              occurrenceNotFoundError = generateReplacementErrorDiagnostic(currentText, oldText)
              return@Runnable
            }
            // The document is saved right away so the file on disk matches it. Edits are flushed
            // to the critic only when a baseline exists, so that the later analysis sees the
            // change.
            document.replaceString(offset, offset + oldText.length, newText)
            FileDocumentManager.getInstance().saveDocument(document)
            if (errorsBeforeWrite != null) {
              FileCritic.flushDocumentEdits(project, document)
            }
          },
        )
      } finally {
        historyAction.finish()
      }
    }

    if (occurrenceNotFoundError != null) {
      // The document may have changed since oldText was checked above.
      _state.value = SingleFileEditHandlerState.Error(file, "no occurrences found", project)
      return Response.error(
        "Failed to replace text: no occurrences found\n$occurrenceNotFoundError",
        Response.ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      )
    }

    // errorChanges stays null when the critic is off.
    val errorChanges = errorsBeforeWrite?.let {
      FileCritic.analyzeChanges(project, virtualFile, errorsBeforeWrite)
    }
    // Only introduced entries of ERROR severity become newErrors; with one ERROR and one other
    // entry introduced, one description is kept.
    val errors = errorChanges?.introduced
      ?.filter { it.severity == Warning.Severity.ERROR }
      ?.map { it.description } ?: emptyList()
    val currentState = _state.value
    // The state is updated only if it is still DiffComputed.
    if (errors.isNotEmpty() && currentState is SingleFileEditHandlerState.DiffComputed) {
      _state.value = currentState.copy(newErrors = errors)
    }

    // The change is marked auto-approved only for an AutoApproved decision, and it is recorded in
    // the context only if that list exists.
    val fileChange =
      FileChange(
        virtualFile,
        diff,
        false,
        approvalDecision == UserApprovalProvider.ApprovalStatus.AutoApproved,
      )
    context.changes?.add(fileChange)
    // Any introduced entry, of whatever severity, switches the message to the critic's
    // description, even when newErrors stayed empty.
    if (errorChanges == null || errorChanges.introduced.isEmpty()) {
      val message = "file was written"
      return Response.success(message, changes = listOf(fileChange))
    } else {
      return Response.success(errorChanges.describe("file was written"), changes = listOf(fileChange))
    }
  }

  /**
   * Generates a diagnostic message when `oldText` cannot be found in `fileText`.
   * It attempts to find a near-match by ignoring whitespace, which is a common failure case.
   */
  private fun generateReplacementErrorDiagnostic(fileText: String, oldText: String): String {
    // Create a regex pattern that is robust to whitespace and newlines.
    val words = oldText.split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Each word of oldText is escaped and joined with \s+, so "foo(a,\n  b)" matches "foo(a, b)"
    // in the file. A whitespace-only oldText yields no words and skips this step.
    if (words.isNotEmpty()) {
      val pattern = words.joinToString("\\s+") { Regex.escape(it) }
      val fuzzyRegex = Regex(pattern, RegexOption.DOT_MATCHES_ALL)
      val match = fuzzyRegex.find(fileText)
      if (match != null) {
        return "no occurrences found. Near-match found (differing only by whitespace/newlines). Did you mean to replace this exact text?\n```\n${match.value}\n```\nPlease use the exact text above as `oldText` in your next call."
      }
    }

    // If no fuzzy match is found, provide more generic diagnostics.
    val missingLines = oldText.lines()
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .filter { trimmedLine -> fileText.lines().none { it.trim() == trimmedLine } }
    // This step lists each trimmed, non-blank line of oldText that equals no trimmed line of the
    // file.
    if (missingLines.isNotEmpty()) {
      val missingSample = missingLines.take(3).joinToString("\n") { ">> $it" }
      // At most three lines are shown: with five missing, three appear, followed by "(+ 2 more)".
      val more = if (missingLines.size > 3) "\n... (+ ${missingLines.size - 3} more)" else ""
      return "no occurrences found. Some lines in your `oldText` do not match the file even when trimmed (ignoring indentation). Examples of missing lines:\n$missingSample$more\nPlease read the file again and verify these lines exist exactly as written."
    }

    // This is reached when every line exists somewhere in the file but no whitespace-tolerant
    // match of the whole text was found.
    return "no occurrences found. Please ensure you have the most recent file content using `read_file` before retrying."
  }
}
