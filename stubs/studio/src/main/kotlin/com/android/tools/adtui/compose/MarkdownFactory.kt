// Stand-in for the IDE's adtui Markdown styling factory (JewelTheme.markdownFactory): builds Markdown stylings from text
// styles.
package com.android.tools.adtui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

class MarkdownFactory(private val isDark: Boolean, private val linkColor: Color, private val quoteBarColor: Color) {
  private val codeBackground get() = if (isDark) Color(0xFF1E1F22) else Color(0xFFF2F3F5)

  fun createStyling(
    defaultTextStyle: TextStyle,
    editorTextStyle: TextStyle,
    codeBlock: MarkdownStyling.Code.Fenced = MarkdownStyling.Code.Fenced(editorTextStyle, codeBackground),
  ): MarkdownStyling =
    MarkdownStyling(8.dp, defaultTextStyle, linkColor, MarkdownStyling.Code(codeBlock, codeBlock), quoteBarColor)

  /** A code block style with no background, only [padding]. */
  fun createUndecoratedCodeStyling(editorTextStyle: TextStyle, padding: PaddingValues): MarkdownStyling.Code.Fenced =
    MarkdownStyling.Code.Fenced(editorTextStyle, Color.Transparent, padding = padding)
}

val JewelTheme.Companion.markdownFactory: MarkdownFactory
  @Composable get() = MarkdownFactory(isDark, Color(0xFF2E65D9), globalColors.borders.normal)
