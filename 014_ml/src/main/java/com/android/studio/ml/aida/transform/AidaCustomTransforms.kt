package com.android.studio.ml.aida.transform

import com.android.studio.ml.FileContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange

private const val TAKE_LINES_BEFORE_CURSOR = 4

private const val TAKE_LINES_AFTER_CURSOR = 4

/**
 * Only the first caret is used. This throws if there is no caret or the file has no document.
 */
internal suspend fun getSelection(fileContext: FileContext): String = readAction {
  val activeCaretInfo = fileContext.caretInfos.first()
  val document = requireNotNull(FileDocumentManager.getInstance().getDocument(fileContext.file))
  val numLines = document.lineCount
  if (numLines == 0) {
    ""
  } else {
    val lineRange =
      if (activeCaretInfo.selectionRange.isEmpty) {
        val currentLine = document.getLineNumber(activeCaretInfo.offset)
        val startLine = (currentLine - TAKE_LINES_BEFORE_CURSOR).coerceAtLeast(0)
        val endLine = (currentLine + TAKE_LINES_AFTER_CURSOR).coerceAtMost(numLines - 1)
        startLine to endLine
      } else {
        document.getLineNumber(activeCaretInfo.selectionRange.startOffset) to
          document.getLineNumber(activeCaretInfo.selectionRange.endOffset)
      }
    // Whole lines are returned, so a selection starting or ending mid-line is widened to full
    // lines.
    document.getText(TextRange(document.getLineStartOffset(lineRange.first), document.getLineEndOffset(lineRange.second)))
  }
}
