package com.android.studio.ml.aida

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/**
 * The text of [file] with the caret (an empty [selection]) marked as `<caret>` or the selection enclosed in
 * `<selection></selection>`, cut to [MAX_CHARS_PER_CONTEXT_FILE] characters around the marks.
 */
fun getFileTextWithMarkers(file: VirtualFile, selection: TextRange?): String {
  val text = String(file.contentsToByteArray(), Charsets.UTF_8)
  val marked =
    when {
      selection == null -> text
      selection.isEmpty -> text.substring(0, selection.startOffset.coerceIn(0, text.length)) + "<caret>" +
        text.substring(selection.startOffset.coerceIn(0, text.length))
      else -> {
        val start = selection.startOffset.coerceIn(0, text.length)
        val end = selection.endOffset.coerceIn(start, text.length)
        text.substring(0, start) + "<selection>" + text.substring(start, end) + "</selection>" + text.substring(end)
      }
    }
  if (marked.length <= MAX_CHARS_PER_CONTEXT_FILE) return marked
  val center = selection?.startOffset?.coerceIn(0, marked.length) ?: 0
  val from = (center - MAX_CHARS_PER_CONTEXT_FILE / 2).coerceIn(0, marked.length - MAX_CHARS_PER_CONTEXT_FILE)
  return marked.substring(from, from + MAX_CHARS_PER_CONTEXT_FILE)
}
