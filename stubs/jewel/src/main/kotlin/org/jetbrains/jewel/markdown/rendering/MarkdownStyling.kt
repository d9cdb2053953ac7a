// Stand-in for Jewel's MarkdownStyling: the text styles, spacing and code block look of rendered Markdown.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class MarkdownStyling(
  val blockVerticalSpacing: Dp,
  val paragraph: TextStyle,
  val linkColor: Color,
  val code: Code,
  val quoteBarColor: Color,
) {
  /** The heading's style: bolder and larger the lower its level. */
  fun heading(level: Int): TextStyle {
    val factor = when (level) { 1 -> 1.7f; 2 -> 1.45f; 3 -> 1.25f; 4 -> 1.1f; else -> 1f }
    return paragraph.copy(fontSize = paragraph.fontSize * factor, lineHeight = paragraph.lineHeight * factor, fontWeight = FontWeight.SemiBold)
  }

  class Code(val fenced: Fenced, val indented: Fenced) {
    class Fenced(
      val editorTextStyle: TextStyle,
      val background: Color,
      val shape: Shape = RoundedCornerShape(4.dp),
      val padding: PaddingValues = PaddingValues(8.dp),
      val fillWidth: Boolean = true,
    )
  }
}
