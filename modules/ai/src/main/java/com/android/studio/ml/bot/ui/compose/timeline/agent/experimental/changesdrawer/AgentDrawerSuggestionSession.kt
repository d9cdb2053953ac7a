package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.session.SuggestionControlSession
import com.android.tools.idea.studiobot.util.Diffs
import com.github.difflib.DiffUtils
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The parts of this document that differ from [oldText] (the text before the agent's change), by whole lines (each
 * with its line break): each part anchored to the lines that replaced it, with the lines it replaced.
 */
fun Document.getAnchoredDiffChunksForCommittedChange(oldText: String): List<AnchoredDiffChunk> {
  val newLines = Diffs.splitWithLineSeparators(text)
  return DiffUtils.diff(Diffs.splitWithLineSeparators(oldText), newLines).deltas.map { delta ->
    val start = newLines.take(delta.target.position).sumOf { it.length }
    val end = start + delta.target.lines.sumOf { it.length }
    AnchoredDiffChunk.forCommittedChange(this, TextRange(start, end), delta.source.lines.joinToString(""))
  }
}

/** Puts back the text this chunk replaced (one undoable command). */
fun AnchoredDiffChunk.revertCommittedChange(document: Document, project: Project) {
  if (!rangeMarker.isValid) return
  val range = rangeMarker.textRange
  WriteCommandAction.runWriteCommandAction(project) {
    document.replaceString(range.startOffset, range.endOffset, originalContent)
  }
}

/**
 * Starts reviewing [chunks] of [file] in its editor: the chunks come one at a time, selected in the editor, with a small
 * popup offering Accept, Reject (which puts the chunk's old text back), Accept All and Reject All. [onAcceptChunk] and
 * [onRejectChunk] tell each decision, [onAcceptAll]/[onRejectAll] the decisions on the whole change, and
 * [onSessionDone] that every chunk was decided. Null when the file has no open editor or there is nothing to review.
 */
fun startSuggestionSessionAndGetListener(
  file: VirtualFile,
  chunks: List<AnchoredDiffChunk>,
  project: Project,
  onAcceptChunk: (AnchoredDiffChunk) -> Unit,
  onRejectChunk: (AnchoredDiffChunk) -> Unit,
  onAcceptAll: () -> Unit,
  onRejectAll: () -> Unit,
  onSessionDone: () -> Unit,
): SuggestionControlSession? {
  if (chunks.isEmpty()) return null
  val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
  val editor =
    FileEditorManager.getInstance(project).selectedTextEditor?.takeIf { it.document == document } ?: return null
  return ChunkReviewSession(editor, document, project, chunks, onAcceptChunk, onRejectChunk, onAcceptAll, onRejectAll, onSessionDone)
    .also { it.showNext() }
}

private class ChunkReviewSession(
  private val editor: Editor,
  private val document: Document,
  private val project: Project,
  chunks: List<AnchoredDiffChunk>,
  private val onAcceptChunk: (AnchoredDiffChunk) -> Unit,
  private val onRejectChunk: (AnchoredDiffChunk) -> Unit,
  private val onAcceptAll: () -> Unit,
  private val onRejectAll: () -> Unit,
  private val onSessionDone: () -> Unit,
) : SuggestionControlSession {
  private val pending = ArrayDeque(chunks.sortedBy { it.rangeMarker.startOffset })
  private var popup: JBPopup? = null
  private var disposed = false

  override val activeControl: SuggestionControlSession.SuggestionControl?
    get() = pending.firstOrNull()?.takeIf { !disposed }?.let { chunk ->
      object : SuggestionControlSession.SuggestionControl {
        override val isVisible: Boolean
          get() = popup != null && chunk.rangeMarker.isValid
      }
    }

  fun showNext() {
    popup?.cancel()
    popup = null
    while (pending.isNotEmpty() && !pending.first().rangeMarker.isValid) pending.removeFirst()
    val chunk = pending.firstOrNull()
    if (chunk == null || disposed) {
      if (!disposed) onSessionDone()
      return
    }
    val range = chunk.rangeMarker.textRange
    editor.caretModel.moveToOffset(range.startOffset)
    editor.selectionModel.setSelection(range.startOffset, range.endOffset)
    editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
    val panel = JPanel(FlowLayout(FlowLayout.LEFT))
    panel.add(JLabel("Change ${editorLine(range.startOffset)}:"))
    panel.add(button("Accept") { decide(chunk, accepted = true) })
    panel.add(button("Reject") { decide(chunk, accepted = false) })
    panel.add(button("Accept All") { finish(onAcceptAll) })
    panel.add(button("Reject All") { finish(onRejectAll) })
    // An editor that is not on screen (its tab not selected) gets the popup when its file is opened again.
    if (!editor.component.isShowing) return
    popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, null).setRequestFocus(false)
      .setCancelOnClickOutside(false).createPopup()
      .also { it.showUnderneathOf(editor.component) }
  }

  private fun editorLine(offset: Int) = "at line ${document.getLineNumber(offset) + 1}"

  private fun decide(chunk: AnchoredDiffChunk, accepted: Boolean) {
    pending.remove(chunk)
    if (accepted) {
      onAcceptChunk(chunk)
    } else {
      chunk.revertCommittedChange(document, project)
      onRejectChunk(chunk)
    }
    showNext()
  }

  private fun finish(action: () -> Unit) {
    dispose()
    action()
  }

  private fun button(text: String, onClick: () -> Unit) = JButton(text).apply { addActionListener { onClick() } }

  override fun dispose() {
    disposed = true
    pending.clear()
    popup?.cancel()
    popup = null
  }
}
