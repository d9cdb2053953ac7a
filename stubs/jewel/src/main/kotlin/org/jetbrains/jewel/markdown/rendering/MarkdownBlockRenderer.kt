// Stand-in for Jewel's MarkdownBlockRenderer and DefaultMarkdownBlockRenderer: draws MarkdownBlocks as
// Compose text, lists, quotes and code boxes; links call onUrlClick.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text

interface MarkdownBlockRenderer {
  @Composable
  fun render(blocks: List<MarkdownBlock>, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier)

  @Composable
  fun render(block: MarkdownBlock, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier)
}

open class DefaultMarkdownBlockRenderer(private val rootStyling: MarkdownStyling) : MarkdownBlockRenderer {

  @Composable
  override fun render(blocks: List<MarkdownBlock>, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(rootStyling.blockVerticalSpacing)) {
      for (block in blocks) render(block, enabled, onUrlClick, onTextClick, Modifier)
    }
  }

  @Composable
  override fun render(block: MarkdownBlock, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier) {
    when (block) {
      is MarkdownBlock.Paragraph -> InlineText(block.inlineContent, onUrlClick, modifier, rootStyling.paragraph)
      is MarkdownBlock.Heading -> InlineText(block.inlineContent, onUrlClick, modifier, rootStyling.heading(block.level))
      is MarkdownBlock.CodeBlock -> {
        // Every code block takes its look from the fenced styling, so an indented block never uses
        // code.indented, whereas Jewel styles indented code blocks with the indented styling.
        val style = rootStyling.code.fenced
        Box(
          modifier.then(if (style.fillWidth) Modifier.fillMaxWidth() else Modifier)
            .background(style.background, style.shape).padding(style.padding)
        ) { Text(block.content, style = style.editorTextStyle) }
      }
      is MarkdownBlock.ListBlock -> Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        block.items.forEachIndexed { index, item ->
          Row {
            Text(if (block.ordered) "${block.startFrom + index}." else "•", Modifier.width(20.dp), style = rootStyling.paragraph)
            render(item, enabled, onUrlClick, onTextClick, Modifier)
          }
        }
      }
      is MarkdownBlock.BlockQuote -> Row(modifier.height(IntrinsicSize.Min)) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(rootStyling.quoteBarColor))
        Spacer(Modifier.width(8.dp))
        render(block.children, enabled, onUrlClick, onTextClick, Modifier)
      }
      MarkdownBlock.ThematicBreak -> Divider(Orientation.Horizontal, modifier)
      is MarkdownBlock.HtmlBlock -> Text(block.content, modifier, style = rootStyling.paragraph)
    }
  }

  /**
   * Nothing here uses enabled or onTextClick, so disabled Markdown is not dimmed and clicks on
   * plain text do nothing, unlike Jewel, which applies both.
   */
  @Composable
  private fun InlineText(text: AnnotatedString, onUrlClick: (String) -> Unit, modifier: Modifier, style: androidx.compose.ui.text.TextStyle) {
    val linked = buildAnnotatedString {
      append(text)
      for (range in text.getStringAnnotations(MarkdownProcessor.URL_TAG, 0, text.length)) {
        addLink(LinkAnnotation.Clickable(range.item) { onUrlClick(range.item) }, range.start, range.end)
      }
    }
    BasicText(linked, modifier, style)
  }
}
