// Stand-in for Jewel's MarkdownProcessor: parses Markdown (CommonMark, by the commonmark library) into
// MarkdownBlocks.
package org.jetbrains.jewel.markdown.processing

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock

class MarkdownProcessor(private val parser: Parser = Parser.builder().build()) {

  fun processMarkdownDocument(rawMarkdown: String): List<MarkdownBlock> = blocksOf(parser.parse(rawMarkdown))

  private fun blocksOf(parent: Node): List<MarkdownBlock> = children(parent).mapNotNull { toBlock(it) }

  private fun toBlock(node: Node): MarkdownBlock? = when (node) {
    is Paragraph -> MarkdownBlock.Paragraph(inline(node))
    is Heading -> MarkdownBlock.Heading(node.level, inline(node))
    is FencedCodeBlock -> {
      val language = node.info?.trim()?.substringBefore(' ')?.takeIf { it.isNotEmpty() }
      MarkdownBlock.CodeBlock.FencedCodeBlock(node.literal.removeSuffix("\n"), language?.let { mimeTypeOf(it) }, language)
    }
    is IndentedCodeBlock -> MarkdownBlock.CodeBlock.IndentedCodeBlock(node.literal.removeSuffix("\n"))
    is BulletList -> MarkdownBlock.ListBlock(false, 1, children(node).filterIsInstance<ListItem>().map { blocksOf(it) })
    is OrderedList ->
      MarkdownBlock.ListBlock(true, node.markerStartNumber ?: 1, children(node).filterIsInstance<ListItem>().map { blocksOf(it) })
    is BlockQuote -> MarkdownBlock.BlockQuote(blocksOf(node))
    is ThematicBreak -> MarkdownBlock.ThematicBreak
    is HtmlBlock -> MarkdownBlock.HtmlBlock(node.literal)
    else -> null
  }

  private fun inline(parent: Node): AnnotatedString = buildAnnotatedString {
    fun walk(node: Node) {
      when (node) {
        is Text -> append(node.literal)
        is Code -> {
          // Inline code gets a fixed monospace font and grey background here, not a style from
          // MarkdownStyling, whereas Jewel takes inline code looks from the styling.
          pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = androidx.compose.ui.graphics.Color(0x22808080)))
          append(node.literal)
          pop()
        }
        is SoftLineBreak -> append(' ')
        is HardLineBreak -> append('\n')
        is Emphasis -> { pushStyle(SpanStyle(fontStyle = FontStyle.Italic)); children(node).forEach(::walk); pop() }
        is StrongEmphasis -> { pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); children(node).forEach(::walk); pop() }
        is Link -> {
          pushStringAnnotation(URL_TAG, node.destination)
          // The link colour and underline are fixed here, so MarkdownStyling.linkColor has no
          // effect on links, unlike Jewel, which styles links from the styling in force.
          pushStyle(SpanStyle(color = androidx.compose.ui.graphics.Color(0xFF2E65D9), textDecoration = TextDecoration.Underline))
          children(node).forEach(::walk)
          pop(); pop()
        }
        else -> children(node).forEach(::walk)
      }
    }
    children(parent).forEach(::walk)
  }

  private fun children(node: Node): List<Node> = generateSequence(node.firstChild) { it.next }.toList()

  companion object {
    /** The tag of the string annotations that hold a link's destination. */
    const val URL_TAG = "URL"

    private val languages = mapOf(
      "kotlin" to "text/kotlin", "kt" to "text/kotlin", "java" to "text/java", "xml" to "text/xml",
      "json" to "application/json", "python" to "text/x-python", "py" to "text/x-python", "diff" to "text/x-diff",
      "groovy" to "text/x-groovy", "shell" to "text/x-sh", "bash" to "text/x-sh", "sh" to "text/x-sh",
    )

    fun mimeTypeOf(language: String): MimeType = MimeType(languages[language.lowercase()] ?: "text/x-$language")
  }
}
