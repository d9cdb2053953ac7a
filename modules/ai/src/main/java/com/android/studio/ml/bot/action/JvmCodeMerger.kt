package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation.CodeChunk
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.psi.PsiFile

/**
 * Merges an answer's Java or Kotlin code block into a file by whole lines; the merged text goes into a new document
 * (the caller shows it as a diff against the file).
 */
class JvmCodeMerger private constructor() {
  /**
   * The file's text with the block in place of the lines it rewrites: from the file's line equal to the block's first
   * code line to the file's line equal to its last (plus as many closing braces as follow it in the block). With
   * [docsOnly], only the block's leading comment lines go in, before that first line. Null when the file holds no
   * such lines (nothing to merge into).
   */
  fun mergeBlock(chunk: CodeChunk, file: PsiFile, docsOnly: Boolean = false): Document? {
    val fileLines = runReadAction { file.text }.lines()
    val block = chunk.text.trimEnd().lines()
    val code = block.filterNot { it.isComment() || it.isBlankOrBrace() }
    if (code.isEmpty()) return null
    val first = fileLines.indexOfFirst { it.trim() == code.first().trim() }
    if (first < 0) return null
    if (docsOnly) {
      val docs = block.takeWhile { it.isComment() || it.isBlank() }.filter { it.isComment() }
      if (docs.isEmpty()) return null
      return document(fileLines.subList(0, first) + docs + fileLines.subList(first, fileLines.size))
    }
    val end = code.last().trim()
    var last = (first until fileLines.size).filter { fileLines[it].trim() == end }.getOrNull(code.count { it.trim() == end } - 1) ?: return null
    val closingBraces = block.takeLastWhile { it.isBlankOrBrace() }.count { it.trim() == "}" }
    repeat(closingBraces) {
      val next = (last + 1 until fileLines.size).firstOrNull { fileLines[it].isNotBlank() } ?: return@repeat
      if (fileLines[next].trim() == "}") last = next
    }
    return document(fileLines.subList(0, first) + block + fileLines.subList(last + 1, fileLines.size))
  }

  /** The file's text with the block appended as a comment at its end. */
  fun mergeBlockAsComment(chunk: CodeChunk, file: PsiFile): Document {
    val text = runReadAction { file.text }.trimEnd()
    val comment = chunk.text.trimEnd().lines().joinToString("\n", prefix = "/*\n", postfix = "\n*/") { it.replace("*/", "* /") }
    return EditorFactory.getInstance().createDocument("$text\n\n$comment\n")
  }

  private fun document(lines: List<String>): Document = EditorFactory.getInstance().createDocument(lines.joinToString("\n"))

  private fun String.isComment(): Boolean = trim().let { it.startsWith("//") || it.startsWith("/*") || it.startsWith("*") }

  private fun String.isBlankOrBrace(): Boolean = trim().let { it.isEmpty() || it == "}" || it == "{" }

  companion object {
    private val instance = JvmCodeMerger()

    fun getInstance(): JvmCodeMerger = instance
  }
}
