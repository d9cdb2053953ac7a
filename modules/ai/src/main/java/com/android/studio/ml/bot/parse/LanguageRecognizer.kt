package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType

/**
 * Guesses the language of a code block that carries no language name, from marks in its text (and, when given, the
 * text just before it, e.g. "in your build.gradle file"). Null when nothing marks it.
 */
class LanguageRecognizer {
  fun recognize(code: String, previousText: String? = null): MimeType? {
    val text = code.trim()
    val before = previousText.orEmpty().lowercase()
    return when {
      text.startsWith("<") -> MimeType.XML
      before.contains("gradle") || GRADLE.containsMatchIn(text) -> MimeType.GRADLE
      KOTLIN.containsMatchIn(text) -> MimeType.KOTLIN
      JAVA.containsMatchIn(text) -> MimeType.JAVA
      before.contains("kotlin") -> MimeType.KOTLIN
      before.contains("java") -> MimeType.JAVA
      else -> null
    }
  }

  private companion object {
    val GRADLE = Regex("""^\s*(plugins|dependencies|android)\s*\{""", RegexOption.MULTILINE)
    val KOTLIN = Regex("""^\s*(?:(?:public|private|protected|internal)\s+)*(fun |val |var |data class |object |@Composable|import [\w.]+$)""", RegexOption.MULTILINE)
    val JAVA = Regex("""^\s*(public |private |protected |import [\w.]+;)|;\s*$""", RegexOption.MULTILINE)
  }
}
