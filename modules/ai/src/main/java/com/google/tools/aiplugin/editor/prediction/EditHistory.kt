package com.google.tools.aiplugin.editor.prediction

import java.nio.file.Path

/** One change of a document's text, as the editor reports it. */
data class DocumentChange(val path: Path, val before: String, val after: String, val stamp: Long)

/**
 * The recent history of one document: its text [before] the first kept edit, its text [after] all of them, and
 * the [edits] (oldest first) that lead from one to the other.
 */
data class DocumentHistory(val path: Path, val stamp: Long, val before: String, val after: String, val edits: List<Diff>)

/** Keeps the last [maxEdits] edits of the document being edited; an edit of another document starts anew. */
class EditHistory(val maxEdits: Int = 10) {
  var history: DocumentHistory? = null
    private set

  /** Starts the history of [path] at [text], with no edits. */
  fun reset(path: Path, text: String, stamp: Long) {
    history = DocumentHistory(path, stamp, text, text, emptyList())
  }

  /** Applies [diff] to the current text and records it; the oldest edits beyond [maxEdits] are dropped. */
  fun addDiff(diff: Diff) {
    val current = history ?: error("The history has no document.")
    val edits = current.edits + diff
    val dropped = edits.size - maxEdits
    val before = if (dropped > 0) edits.take(dropped).fold(current.before) { text, edit -> edit.apply(text) } else current.before
    history = DocumentHistory(current.path, diff.newFile?.stamp ?: current.stamp, before, diff.apply(current.after), edits.takeLast(maxEdits))
  }

  /** Records [change] as a diff of its document, starting the history anew for another document. */
  fun addChange(change: DocumentChange) {
    val current = history
    if (current == null || current.path != change.path || current.after != change.before) {
      reset(change.path, change.before, change.stamp)
    }
    val path = change.path.toString()
    val diff = Diff.calculateDiff(change.before, change.after, FileHeader(path, null, history!!.stamp), FileHeader(path, null, change.stamp))
    if (diff.chunks.isNotEmpty()) addDiff(diff)
  }
}
