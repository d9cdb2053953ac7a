// Stand-in for Jewel's MarkdownBlock (org.jetbrains.jewel.markdown): the blocks a Markdown document is made of;
// inline text is kept as an AnnotatedString whose links are "URL" string annotations.
package org.jetbrains.jewel.markdown

import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.jewel.foundation.code.MimeType

sealed interface MarkdownBlock {
  data class Paragraph(val inlineContent: AnnotatedString) : MarkdownBlock

  data class Heading(val level: Int, val inlineContent: AnnotatedString) : MarkdownBlock

  sealed interface CodeBlock : MarkdownBlock {
    val content: String

    data class FencedCodeBlock(
      override val content: String,
      val mimeType: MimeType?,
      val language: String? = null,
    ) : CodeBlock

    data class IndentedCodeBlock(override val content: String) : CodeBlock
  }

  /** A list; each item is the blocks it holds. */
  data class ListBlock(val ordered: Boolean, val startFrom: Int, val items: List<List<MarkdownBlock>>) : MarkdownBlock

  data class BlockQuote(val children: List<MarkdownBlock>) : MarkdownBlock

  data object ThematicBreak : MarkdownBlock

  data class HtmlBlock(val content: String) : MarkdownBlock
}
