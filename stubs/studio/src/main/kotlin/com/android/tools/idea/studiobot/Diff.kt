// Stand-in for the IDE's LLM API diff helpers (com.android.tools.idea.studiobot): the unified diff between a file's
// text and a proposed one (computed by java-diff-utils), with its added and removed line counts, and writing the new
// text into a document.
package com.android.tools.idea.studiobot

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.difflib.patch.DeltaType
import com.intellij.openapi.editor.Document

/** [before] and [after] with the unified [diff] between them: [plus] lines added, [minus] removed. */
data class Diff(val before: String, val after: String, val diff: String, val plus: Int, val minus: Int)

/** The diff from [current] to [new], three lines of context around each change. */
fun getDiff(current: String, new: String): Diff {
  val oldLines = current.lines()
  val newLines = new.lines()
  val patch = DiffUtils.diff(oldLines, newLines)
  val plus = patch.deltas.sumOf { if (it.type == DeltaType.DELETE) 0 else it.target.lines.size }
  val minus = patch.deltas.sumOf { if (it.type == DeltaType.INSERT) 0 else it.source.lines.size }
  val text = UnifiedDiffUtils.generateUnifiedDiff("a", "b", oldLines, patch, 3).drop(2).joinToString("\n")
  return Diff(current, new, text, plus, minus)
}

/** Writes [newText] into [document] when it differs. */
fun applyDiffToDocument(document: Document, newText: String) {
  if (document.text != newText) document.setText(newText)
}

