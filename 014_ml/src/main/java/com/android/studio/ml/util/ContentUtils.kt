package com.android.studio.ml.util

import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromMarkdownLanguageName
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName

object ContentUtils {

  /** Returns the given text as a valid Markdown like fenced code block: <code><![CDATA[ ``` code block ``` ]]></code>. */
  fun createCodeBlockString(code: String, language: MimeType?): String {
    // With no language the info string is empty, giving a bare ``` fence.
    val firstLineLanguage: String = language?.markdownLanguageName() ?: ""
    // trim drops only the outer newlines, so "val x = 1" with no language becomes "```\nval x =
    // 1\n```".
    return "\n```$firstLineLanguage\n$code\n```\n".trim()
  }

  /**
   * Parses the content of an Markdown fenced code block and returns the text within and its optional language as [MimeType].
   * @param markdownCodeBlock a Markdown fenced code block
   * @param recognizeLanguage whether the language is also recognized via [LanguageRecognizer], if there is no language information available from the [fenced code block][markdownCodeBlock]
   */
  fun getCodeAndLanguage(
    markdownCodeBlock: String,
    recognizeLanguage: Boolean = false
  ): Pair<String, MimeType?> {
    // CRLF is normalized so the newline splits below also work for Windows line endings. Text
    // without fences passes through whole.
    val text = markdownCodeBlock.substringAfter("```").substringBeforeLast("```").replace("\r\n", "\n")

    // If there is no newline, body is the whole text, including any language word.
    val body = text.substringAfter("\n").removeSuffix("\n")

    // The recognizer is only consulted when the info line maps to no MimeType.
    val language = MimeType.fromMarkdownLanguageName(text.substringBefore("\n").removeSuffix("\n"))
      ?: if (recognizeLanguage) LanguageRecognizer().recognize(body) else null

    return body to language
  }
}
