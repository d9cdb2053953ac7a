package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

/** The language of a ```diff block of an answer. */
val DIFF_MIMETYPE: MimeType = MimeType("text/x-diff")

/**
 * Colours a unified diff as the editor's scheme does: a removed line ("-") on the DIFF_DELETED background, an added
 * line ("+") on the DIFF_INSERTED one; file headers ("---", "+++") and context lines stay plain.
 */
class DiffCodeHighlighter : CodeHighlighter {
  override fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString> {
    val scheme = EditorColorsManager.getInstance().globalScheme
    fun background(key: String) =
      SpanStyle(background = scheme.getAttributes(TextAttributesKey.find(key))?.backgroundColor.toComposeColorOrUnspecified())
    val removed = background("DIFF_DELETED")
    val added = background("DIFF_INSERTED")
    return flowOf(
      buildAnnotatedString {
        code.split('\n').forEachIndexed { index, line ->
          if (index > 0) append('\n')
          val style =
            when {
              line.startsWith("---") || line.startsWith("+++") -> null
              line.startsWith("-") -> removed
              line.startsWith("+") -> added
              else -> null
            }
          if (style == null) append(line) else withStyle(style) { append(line) }
        }
      }
    )
  }

  private inline fun AnnotatedString.Builder.withStyle(style: SpanStyle, block: AnnotatedString.Builder.() -> Unit) {
    val index = pushStyle(style)
    block()
    pop(index)
  }
}
