package com.android.studio.ml.bot.action

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement

/** What a selection of code is cleaned of before it is sent: `@file:` annotations, a copyright header, the package, imports. */
internal val RE_FILE_ANNOTATION = Regex("""^[ \t]*@file:[^\n]*\n?""", RegexOption.MULTILINE)
internal val RE_COPYRIGHT = Regex("""^\s*/\*(?:(?!\*/)[\s\S])*(?i:copyright)[\s\S]*?\*/\s*""")
internal val RE_PACKAGE = Regex("""^[ \t]*package\s+[\w.]+[ \t]*;?[ \t]*\n?""", RegexOption.MULTILINE)
internal val RE_IMPORTS = Regex("""^[ \t]*import\s+(?:static\s+)?[\w.*]+(?:\s+as\s+\w+)?[ \t]*;?[ \t]*\n?""", RegexOption.MULTILINE)

/** The selection of an editor, as the editor actions send it. */
object CodeSelectionUtils {
  /** The selected range (empty at the caret when nothing is selected). */
  fun getSelectionRange(editor: Editor): TextRange =
    if (editor.selectionModel.hasSelection()) TextRange(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)
    else TextRange(editor.caretModel.offset, editor.caretModel.offset)

  /** The selected text, or null when nothing (or only blanks) is selected. */
  fun getSelectedTextOrNull(editor: Editor): String? = editor.selectionModel.selectedText?.takeIf { it.isNotBlank() }

  /** The element of the editor's file at the caret. */
  fun getCurrentElement(editor: Editor): PsiElement? {
    val project = editor.project ?: return null
    return PsiDocumentManager.getInstance(project).getPsiFile(editor.document)?.findElementAt(editor.caretModel.offset)
  }

  /** An element's text (its first line starting at the element) with the indentation its other lines share taken off. */
  fun removeIndentFrom(text: String): String {
    val lines = text.lines()
    val indent = lines.drop(1).filter { it.isNotBlank() }.minOfOrNull { line -> line.takeWhile { it == ' ' || it == '\t' }.length } ?: 0
    return (listOf(lines.first()) + lines.drop(1).map { it.drop(minOf(indent, it.takeWhile { c -> c == ' ' || c == '\t' }.length)) }).joinToString("\n")
  }
}
