// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.generation.actions.CommentByLineCommentAction: Code >
// Comment with Line Comment. The lines of the editor's selection (or the caret's line) get the line comment prefix of
// the file's language's commenter (`lang.commenter`) at their start; when every non-blank one already starts with it
// (after its indentation), the prefix is taken away instead.
package com.intellij.codeInsight.generation.actions

import com.intellij.lang.LanguageCommenters
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.LanguageFileType

class CommentByLineCommentAction : AnAction("Comment with Line Comment") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getData(CommonDataKeys.EDITOR)?.let { prefix(it) } != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val prefix = prefix(editor) ?: return
    val document = editor.document
    val selection = editor.selectionModel
    val start = if (selection.hasSelection()) selection.selectionStart else editor.caretModel.offset
    val end = if (selection.hasSelection()) maxOf(start, selection.selectionEnd - 1) else start
    val firstLine = document.getLineNumber(start)
    val lastLine = document.getLineNumber(end)
    val lines = document.text.split('\n').toMutableList()
    val range = firstLine..minOf(lastLine, lines.size - 1)
    val uncomment = range.filter { lines[it].isNotBlank() }.let { nonBlank -> nonBlank.isNotEmpty() && nonBlank.all { lines[it].trimStart().startsWith(prefix) } }
    for (i in range) {
      val line = lines[i]
      lines[i] = if (uncomment) {
        if (line.isBlank()) line else line.replaceFirst(prefix, "")
      } else prefix + line
    }
    val text = lines.joinToString("\n")
    val command = Runnable { document.setText(text) }
    editor.project?.let { WriteCommandAction.runWriteCommandAction(it, command) } ?: command.run()
  }

  private fun prefix(editor: Editor): String? {
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
    val language = (file.fileType as? LanguageFileType)?.language ?: return null
    return LanguageCommenters.INSTANCE.forLanguage(language)?.getLineCommentPrefix()
  }
}
