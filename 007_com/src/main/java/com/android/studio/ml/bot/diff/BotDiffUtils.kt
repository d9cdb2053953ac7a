/*
 * BotDiffUtils opens diff views for AI-proposed edits. showStaticDiff compares a file with
 * proposed text in a single diff request and reports that the transform was shown.
 * showTransformSession first tries to turn a single-file edit into an in-editor suggestion session
 * through tryUseFlexibleSuggestions when the flag allows it. If that flag is off or the attempt
 * returns false, it builds a TransformSession, attaches a toolbar driven by that session, and
 * opens it as a diff editor tab.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformResult
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.DiffChunk
import com.android.studio.ml.suggestion.SuggestionSession
import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.android.studio.ml.suggestion.createDiffChunks
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffDialogHints
import com.intellij.diff.DiffManagerEx
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.DiffEditorTabFilesManager
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresEdt

/** [BotDiffLauncher] implementation that uses the real Diff View API. */
object BotDiffUtils : BotDiffLauncher {
  @RequiresEdt
  override fun showStaticDiff(
    project: Project,
    userFile: PsiFile,
    modifiedDocument: String,
    kind: TransformEvent.Kind?
  ) {
    val diffContentFactory = DiffContentFactory.getInstance()
    // The `!!` throws if the PsiFile has no virtual file; the right side is built from the
    // proposed text and tied to the same virtual file.
    val left = diffContentFactory.create(project, userFile.virtualFile!!)
    val right = diffContentFactory.create(project, modifiedDocument, userFile.virtualFile)
    val diffRequest = BotSimpleDiffRequest(
      "Review Code Changes",
      left,
      right,
      "${userFile.name} (Original)",
      "${userFile.name} (Proposed)",
      {}
    )
    val chain = SimpleDiffRequestChain(diffRequest)
    // The same two flags are set on the TransformSession in showTransformSession, so both views
    // get the new toolbar and no notice when the sides are equal.
    chain.putUserData(DiffUserDataKeysEx.DIFF_NEW_TOOLBAR, true)
    chain.putUserData(DiffUserDataKeysEx.DISABLE_CONTENTS_EQUALS_NOTIFICATION, true)
    // No TransformSession exists here, so the accept-all action gets a callback that always
    // returns false.
    val toolbarGroup = DefaultActionGroup(listOf(AcceptAllChangesAction { false }))
    chain.putUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS, listOf(toolbarGroup))
    DiffManagerEx.getInstance().showDiffBuiltin(project, chain, DiffDialogHints.DEFAULT)
    // A null kind skips metrics entirely.
    reportTransformShown(kind)
  }

  /**
   * Show a diff view that can iterate over a session of TransformResults.
   *
   * If the user has not turned on the flag, then just shows a [TransformSession]. If the flag is
   * turned on, this method might try instead to show a diff-viewer with diff-highlighting using
   * suggestion sessions. If the transform doesn't satisfy the requirements for using suggestion
   * sessions, fall back on just using a [TransformSession].
   */
  @RequiresEdt
  override fun showTransformSession(
    project: Project,
    result: TransformResult,
    listeners: List<TransformSession.UpdateListener>,
  ) {
    if (StudioBotFlags.getInstance().areFlexibleTransformSuggestionsEnabled()) {
      // On success this returns early, so the given listeners are never attached to anything.
      if (tryUseFlexibleSuggestions(project, result)) {
        return
      }
    }

    val transformSession = TransformSession()
    // Listeners are registered before the first entry is appended.
    listeners.forEach { transformSession.addListener(it) }

    val entry =
      TransformSession.Entry.fromResult(
        project,
        result,
        TransformSessionCallback(transformSession)
      )

    transformSession.appendFromCurrentPosition(entry)
    transformSession.putUserData(DiffUserDataKeysEx.DIFF_NEW_TOOLBAR, true)
    transformSession.putUserData(
      DiffUserDataKeysEx.DISABLE_CONTENTS_EQUALS_NOTIFICATION,
      true
    )

    // The toolbar holds 9 actions with the flag off and 11 with it on, since back and forward sit
    // on either side of the browse action.
    val navControlsEnabled = StudioBotFlags.getInstance().showTransformHistoryForwardBack()
    val toolbarGroup =
      DefaultActionGroup().apply {
        add(PromptDisplayAction(transformSession))
        if (navControlsEnabled) {
          add(SessionBackAction(transformSession))
        }
        add(SessionBrowseAction(transformSession))
        if (navControlsEnabled) {
          add(SessionForwardAction(transformSession))
        }
        add(RefinePromptAction(transformSession))
        add(Spacer())
        add(RegenerateTransformAction(transformSession))
        add(Spacer())
        add(Separator())
        add(Spacer())
        add(AcceptAllChangesAction(AcceptAllCallback(transformSession)))
      }
    transformSession.putUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS, listOf(toolbarGroup))

    val transformSessionFile = TransformSessionVirtualFile(transformSession)
    DiffEditorTabFilesManager.getInstance(project).showDiffFile(transformSessionFile, true)
  }
}

/**
 * Logs a TransformShown event with no metadata and the INITIAL_TRANSFORM phase; nothing is logged
 * for a null kind.
 */
internal fun reportTransformShown(transformKind: TransformEvent.Kind?) {
  if (transformKind != null) {
    MetricsReporter.getInstance()
      .logTransformEvent(
        TransformEvent.TransformShown(
          SmlMetadata.NONE,
          transformKind,
          TransformEvent.Phase.INITIAL_TRANSFORM,
          null
        )
      )
  }
}

/**
 * Returns false, so the caller falls back to a TransformSession, when there is not exactly one
 * modified file, when that file is not an EditedFile, when the request has no context for it, or
 * when that context has no editor. Otherwise it maps the line-based diff onto offsets in the live
 * document and adds it to a new suggestion session as one group.
 */
internal fun tryUseFlexibleSuggestions(
  project: Project,
  result: TransformResult,
): Boolean {
  // singleOrNull yields null for zero files or for two or more, and the safe cast yields null for
  // any other ModifiedFile type.
  val file = result.modifiedFiles.singleOrNull() as? ModifiedFile.EditedFile
  if (file == null) {
    return false
  }
  val originalFile = file.virtualFile
  val correspondingContext = result.originalRequest.fileContexts.firstOrNull { it.file == originalFile }

  if (correspondingContext == null) {
    return false
  }

  val editor = correspondingContext.editor ?: return false
  val document = editor.document
  // The diff is taken against the editor's current text, so its line numbers match the document
  // the ranges are built on.
  val originalContent = document.text
  val diffChunks: List<DiffChunk> = createDiffChunks(originalContent, file.newContent)

  val anchoredDiffChunks =
    diffChunks
      .map {
        val originalRange =
          TextRange(
            lineStartOrEnd(document, it.originalStartLine),
            lineStartOrEnd(document, it.originalStartLine + it.originalLineCount),
          )
        AnchoredDiffChunk.forUncommittedChange(document, originalRange, it.newContent)
      }
  val sessionManager = SuggestionSessionManager.getInstance(project, editor)
  val session = sessionManager.createNewSuggestionSession()
  session.addListener(EditorSuggestionSessionListener(project, document))
  session.addDiffGroup(SuggestionSession.DiffGroup(anchoredDiffChunks))
  return true
}

private fun lineStartOrEnd(document: Document, line: Int): Int =
  if (line >= document.lineCount) document.textLength else document.getLineStartOffset(line)
