// Stand-in for Jewel's Markdown composition locals and theme accessor (org.jetbrains.jewel.markdown.extensions):
// the processor and styling in force, and the theme's default styling.
package org.jetbrains.jewel.markdown.extensions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

val LocalMarkdownProcessor = staticCompositionLocalOf { MarkdownProcessor() }

/** The styling in force; null means the theme's ([markdownStyling]). */
val LocalMarkdownStyling = staticCompositionLocalOf<MarkdownStyling?> { null }

val JewelTheme.Companion.markdownStyling: MarkdownStyling
  @Composable get() = LocalMarkdownStyling.current ?: MarkdownStyling(
    blockVerticalSpacing = 8.dp,
    paragraph = defaultTextStyle,
    linkColor = Color(0xFF2E65D9),
    code = MarkdownStyling.Code(
      fenced = MarkdownStyling.Code.Fenced(editorTextStyle, if (isDark) Color(0xFF1E1F22) else Color(0xFFF2F3F5)),
      indented = MarkdownStyling.Code.Fenced(editorTextStyle, if (isDark) Color(0xFF1E1F22) else Color(0xFFF2F3F5)),
    ),
    quoteBarColor = globalColors.borders.normal,
  )
