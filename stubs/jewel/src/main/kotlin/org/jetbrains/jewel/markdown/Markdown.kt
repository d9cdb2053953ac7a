// Stand-in for Jewel's Markdown composable: renders Markdown text (or already parsed blocks) with a block
// renderer; links call the given handler.
package org.jetbrains.jewel.markdown

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

@Composable
fun Markdown(
  markdown: String,
  modifier: Modifier = Modifier,
  markdownStyling: MarkdownStyling = JewelTheme.markdownStyling,
  selectable: Boolean = false,
  enabled: Boolean = true,
  onUrlClick: (String) -> Unit = {},
  onTextClick: () -> Unit = {},
  blockRenderer: MarkdownBlockRenderer? = null,
) {
  val processor = LocalMarkdownProcessor.current
  // The document is parsed here during composition on the calling thread, whereas Jewel parses it
  // in a launched effect on a background dispatcher and shows the blocks once they are ready.
  val blocks = remember(markdown, processor) { processor.processMarkdownDocument(markdown) }
  Markdown(blocks, markdown, modifier, markdownStyling, selectable, enabled, onUrlClick, onTextClick, blockRenderer)
}

@Composable
fun Markdown(
  markdownBlocks: List<MarkdownBlock>,
  markdown: String,
  modifier: Modifier = Modifier,
  markdownStyling: MarkdownStyling = JewelTheme.markdownStyling,
  selectable: Boolean = false,
  enabled: Boolean = true,
  onUrlClick: (String) -> Unit = {},
  onTextClick: () -> Unit = {},
  blockRenderer: MarkdownBlockRenderer? = null,
) {
  val renderer = blockRenderer ?: remember(markdownStyling) { DefaultMarkdownBlockRenderer(markdownStyling) }
  if (selectable) SelectionContainer { renderer.render(markdownBlocks, enabled, onUrlClick, onTextClick, modifier) }
  else renderer.render(markdownBlocks, enabled, onUrlClick, onTextClick, modifier)
}

/** The form naming the raw text rawMarkdown and the link handler onUrlAction. */
@Composable
fun Markdown(
  markdownBlocks: List<MarkdownBlock>,
  rawMarkdown: String,
  modifier: Modifier = Modifier,
  selectable: Boolean = false,
  onUrlAction: (String) -> Unit,
  blockRenderer: MarkdownBlockRenderer? = null,
) = Markdown(markdownBlocks, rawMarkdown, modifier, JewelTheme.markdownStyling, selectable, true, onUrlAction, {}, blockRenderer)

/** The form naming the blocks `blocks` and the styling `styling`. */
@Composable
fun Markdown(
  blocks: List<MarkdownBlock>,
  markdown: String,
  styling: MarkdownStyling,
  modifier: Modifier = Modifier,
  blockRenderer: MarkdownBlockRenderer? = null,
) = Markdown(blocks, markdown, modifier, styling, false, true, {}, {}, blockRenderer)

/** The form naming the text markdownText. */
@Composable
fun Markdown(
  markdownText: String,
  modifier: Modifier = Modifier,
  onUrlClick: (String) -> Unit,
) = Markdown(markdownText, modifier, JewelTheme.markdownStyling, onUrlClick = onUrlClick)
