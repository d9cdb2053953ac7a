package com.google.tools.intellij.aiplugin.util

/** What the chat reads from an answer's markdown: its fenced code blocks. */
object MarkdownUtil {
  private val fence = Regex("^\\s*```\\s*([\\w+-]*)\\s*$", RegexOption.MULTILINE)

  /** Whether the text opens a fenced code block. */
  fun hasCodeBlock(text: String): Boolean = fence.containsMatchIn(text)

  /** The number of fenced code blocks of the given language (an opening fence names it; closing ones name none). */
  fun countCodeBlocks(text: String, language: String): Int =
    fence.findAll(text).count { it.groupValues[1].equals(language, ignoreCase = true) }
}
