/*
 * Replaces text in one file for an agent tool call. It resolves the file and rejects it if it is
 * missing, excluded or outside the project, then replaces every occurrence of the old text and
 * computes a diff. It waits for approval and then writes the change inside a write command grouped
 * as one local-history action. Progress goes out through a StateFlow that moves from Initializing
 * to Invoked, and then to either Error or DiffComputed. When the critic flag is on, the file is
 * analyzed before and after the write, and errors introduced by the edit are added to the state
 * and the response.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.aiplugin.agents.tools.analyze.Warning
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState.DiffComputed
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState.Error
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState.Initializing
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState.Invoked
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The tool name and args are exposed to callers, while the context supplies the project,
 * permissions and approval provider used during handling.
 */
class ActiveReplaceTextHandler(
  override val toolName: String,
  private val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: ReplaceTextArgs,
) : ReplaceTextHandler {
  /**
   * Only this class writes the state; observers read it through the read-only view below.
   */
  private val _state = MutableStateFlow<SingleFileEditHandlerState>(Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * A null provider stays null, and callers then treat the edit as auto-approved.
   */
  override val approvalProvider: SettableApprovalProvider?
    get() = context.userApprovalProvider as SettableApprovalProvider?

  override suspend fun handle(): Response {
    try {
      return doHandle()
    } catch (e: CancellationException) {
      val lastState = _state.value
      // Cancellation is only rewritten while a prompt is still pending, so observers do not keep
      // showing a live approval request for a call that has ended.
      if (
        lastState is DiffComputed && lastState.approvalStatus is ApprovalStatus.AskForPermission
      ) {
        _state.value =
          lastState.copy(
            approvalStatus = ApprovalStatus.Rejected
          )
      }
      // Rethrowing keeps coroutine cancellation propagating to the caller.
      throw e
    }
  }

  private suspend fun doHandle(): Response {
    val project = context.project

    // 1. Setup & Validate
    val file = File(args.absolutePath)
    // Publishing Invoked before the lookup lets observers show the target file even if resolution
    // fails.
    _state.value = Invoked(file, project)

    // An IOException is reported as an IO error, while a null result is reported separately as
    // file not found.
    val virtualFile =
      try {
        findVirtualFile(args.absolutePath, fileSystem, refreshForModification = true)
      } catch (e: IOException) {
        val errorMsg = "error accessing file: ${e.message}"
        _state.value = Error(file, errorMsg, project)
        return Response.error(errorMsg, ToolExecutionStatus.ERR_IO_EXCEPTION)
      }
    if (virtualFile == null) {
      val errorMsg = "file not found"
      _state.value = Error(file, errorMsg, project)
      return Response.error(errorMsg, ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }

    // The aiexclude and gitignore exclusions always block the edit. A file outside the project or
    // VCS is blocked only when the permission model is off; otherwise the permission request below
    // decides.
    val exclusionStatus = AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      val errorMsg = "file blocked by aiexclude"
      _state.value = Error(file, errorMsg, project)
      return Response.error(errorMsg, ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }
    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE) {
      val errorMsg = "file blocked by gitignore"
      _state.value = Error(file, errorMsg, project)
      return Response.error(errorMsg, ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
    }
    if (
      exclusionStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS &&
        !StudioBotFlags.getInstance().isPermissionModelEnabled
    ) {
      val errorMsg = "file not in project"
      _state.value = Error(file, errorMsg, project)
      return Response.error(errorMsg, ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
    }

    // The document is fetched under a read action, and a missing document is reported with the
    // same status as a missing file.
    val doc =
      runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
        ?: run {
          val errorMsg = "could not get document"
          _state.value = Error(file, errorMsg, project)
          return Response.error(errorMsg, ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        }

    // A leading backslash-newline is stripped from both texts, so "\\\nfoo" becomes "foo".
    val oldText = args.oldText.removePrefix("\\\n")
    val newText = args.newText.removePrefix("\\\n")

    val originalText = doc.text
    // An empty oldText counts as no match, because replacing the empty string would insert newText
    // between every character.
    val changed = oldText.isNotEmpty() && originalText.contains(oldText)

    if (!changed) {
      val diagnostic = generateReplacementErrorDiagnostic(originalText, oldText)
      val errorMsg = "no occurrences found"
      _state.value = Error(file, errorMsg, project)
      thisLogger().info(
        "ReplaceTextTool(${args.absolutePath}, ```${args.oldText}```, ```${args.newText}```) -- $errorMsg"
      )
      return Response.error(
        "Failed to replace text: $errorMsg\n$diagnostic",
        ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
      )
    }

    // String.replace replaces all non-overlapping occurrences; for example, "a b a" with a→c
    // becomes "c b c".
    val updatedCode = originalText.replace(oldText, newText)

    val diffInfo = getDiffInfo(doc.text, updatedCode)

    val fileInfo = ToolFileInfo.fromVirtualFile(virtualFile, project)

    // Report the DiffComputed event based on whether permission was needed or not.
    val initialApprovalStatus: ApprovalStatus =
      if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
        getPermissionApproval(context, permissionRequest)
      } else {
        context.userApprovalProvider?.approvalStatus ?: ApprovalStatus.AutoApproved
      }

    // This first DiffComputed may carry a pending AskForPermission status, letting the UI show the
    // diff while waiting.
    _state.value =
      DiffComputed(
        file,
        fileInfo,
        updatedCode,
        diffInfo,
        project,
        hitlOptionsEnabled = false,
        approvalStatus = initialApprovalStatus
      )

    // A status that is already a Decision is used as is. Otherwise the call suspends on the
    // provider, and with no provider the edit is auto-approved.
    val finalApprovalDecision =
      (initialApprovalStatus as? ApprovalStatus.Decision) ?: run {
        val userApprovalProvider = context.userApprovalProvider
        userApprovalProvider?.waitForApprovalDecision() ?: ApprovalStatus.AutoApproved
      }

    // The state is republished so observers see the final decision.
    _state.value =
      DiffComputed(
        file,
        fileInfo,
        updatedCode,
        diffInfo,
        project,
        hitlOptionsEnabled = false,
        approvalStatus = finalApprovalDecision
      )
    if (finalApprovalDecision == ApprovalStatus.Rejected) {
      return Response.error(
        "User rejected the proposed change.",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
      )
    }

    // This snapshot also acts as the critic switch: when it is non-null, the document is flushed
    // after the write and the changes are analyzed.
    val errorsBeforeWrite =
      if (StudioBotFlags.getInstance().isAgentCriticEnabled) FileCritic.analyzeFile(project, virtualFile) else null

    // The flag is set inside the write Runnable and checked after it returns.
    var errorMessage: String? = null
    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
    )
    // The local-history action is finished in finally, even if the write command throws.
    val localHistoryAction = LocalHistory.getInstance().startAction("Agent Mode - replace text", DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      WriteCommandAction.runWriteCommandAction(
        project,
        AgentsCoreBundle.message("sml.studiobot.tools.file.edit.command.name", file.name),
        null,
        Runnable {
          // The current document text is searched again because it may have changed while approval
          // was pending.
          var start = doc.text.indexOf(oldText)
          if (start == -1) {
            errorMessage = generateReplacementErrorDiagnostic(doc.text, oldText)
            return@Runnable
          }
          // Each search resumes after the inserted text, so a newText that contains oldText cannot
          // loop. For example, a→aa on "a b" gives "aa b", and the search from index 2 finds
          // nothing.
          while (start != -1) {
            doc.replaceString(start, start + oldText.length, newText)
            start = doc.text.indexOf(oldText, start + newText.length)
          }
          // The edited document is saved, and it is flushed for the critic only when a pre-write
          // snapshot exists.
          FileDocumentManager.getInstance().saveDocument(doc)
          if (errorsBeforeWrite != null) {
            FileCritic.flushDocumentEdits(project, doc)
          }
        }
      )
    } finally {
      localHistoryAction.finish()
    }

    // This case occurs only if oldText vanished between the first check and the write.
    if (errorMessage != null) {
      _state.value = Error(file, "no occurrences found", project)
      return Response.error(
        "Failed to replace text: no occurrences found\n${errorMessage}",
        ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
      )
    }

    val errorsAfterWrite =
      errorsBeforeWrite?.let { FileCritic.analyzeChanges(project, virtualFile, it) }

    // Only introduced warnings with ERROR severity go into the state's errorItems.
    val errorDescriptions = errorsAfterWrite?.introduced.orEmpty()
      .filter { it.severity == Warning.Severity.ERROR }
      .map { it.description }

    // The state is updated only if it is still DiffComputed.
    val currentState = _state.value
    if (errorDescriptions.isNotEmpty() && currentState is DiffComputed) {
      _state.value = currentState.copy(errorItems = errorDescriptions)
    }

    // The reported change uses the diff computed before approval, not one computed from the saved
    // document.
    val fileChange = FileChange(virtualFile.toNioPath(), virtualFile, diffInfo, false)

    // Both branches report success; introduced warnings of any severity switch the message to the
    // critic's description.
    if (errorsAfterWrite == null || errorsAfterWrite.introduced.isEmpty()) {
      return Response.success(
        "file was written",
        fileChanges = listOf(fileChange)
      )
    } else {
      val errorReportMsg =
        errorsAfterWrite.describe(
          successOutput = "file was written"
        )
      return Response.success(
        errorReportMsg,
        fileChanges = listOf(fileChange)
      )
    }
  }

  /**
   * Builds a hint for a failed match in three tiers: a near match that differs only in whitespace,
   * then lines missing from the file, then a generic request to reread the file.
   */
  private fun generateReplacementErrorDiagnostic(fileText: String, oldText: String): String {
    val words = oldText.split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isNotEmpty()) {
      // Words are escaped and joined by \s+, so oldText "foo(a,\n  b)" also matches "foo(a, b)" in
      // the file.
      val fuzzyRegexPattern = words.joinToString("\\s+") { Regex.escape(it) }
      val fuzzyRegex = Regex(fuzzyRegexPattern, RegexOption.DOT_MATCHES_ALL)
      val match = fuzzyRegex.find(fileText)
      if (match != null) {
        return "no occurrences found. Near-match found (differing only by whitespace/newlines). Did you mean to replace this exact text?\n```\n${match.value}\n```\nPlease use the exact text above as `oldText` in your next call."
      }
    }
    
    // Lines are compared after trimming, and blank oldText lines are ignored, so differences in
    // indentation alone are not reported as missing.
    val oldTextLines = oldText.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val fileTextLines = fileText.lines().map { it.trim() }.toSet()
    
    val missingLines = oldTextLines.filter { it !in fileTextLines }
    if (missingLines.isNotEmpty()) {
      // At most three missing lines are shown; for example, five missing lines give three samples
      // plus "(+ 2 more)".
      val missingSample = missingLines.take(3)
      var msg = "no occurrences found. Some lines in your `oldText` do not match the file even when trimmed (ignoring indentation). Examples of missing lines:\n" + missingSample.joinToString("\n") { ">> $it" }
      if (missingLines.size > 3) {
        msg += "\n... (+ ${missingLines.size - 3} more)"
      }
      msg += "\nPlease read the file again and verify these lines exist exactly as written."
      return msg
    }
    
    // This is reached when every trimmed line exists somewhere in the file but not as one
    // contiguous block, or when oldText has no words.
    return "no occurrences found. Please ensure you have the most recent file content using `read_file` before retrying."
  }

  /**
   * A fresh write request for the target path is built on each access, using the project and
   * permissions from the tool context.
   */
  private val permissionRequest: PermissionRequest
    get() =
      FilePermissionRequest.requestWrite(
        PermissionChecker.Context(context.project, context.permissions),
        File(args.absolutePath),
      )
}
