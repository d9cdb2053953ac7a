package com.android.studio.ml.bot.ui.timeline

import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.renderer.html.CoreHtmlNodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext

/**
 * A custom [CoreHtmlNodeRenderer] that renders only links to files on disk as HTML links. Other links and images are
 * rendered as their title and children in plain text, and text gets break markers inserted into long tokens.
 */
class StudioBotHtmlRenderer(context: HtmlNodeRendererContext) : CoreHtmlNodeRenderer(context) {
  /**
   * Only these node types reach render; all other nodes keep the core rendering.
   */
  override fun getNodeTypes(): Set<Class<out Node>> {
    return setOf(
      Link::class.java,
      Image::class.java,
      Text::class.java // Make sure to add any additional types we want to handle in the "render" function below
    )
  }

  /**
   * Renders [Link]s, [Image]s and [Text] nodes.
   */
  override fun render(node: Node) {
    // Note: Make sure to cover all types returned above in [getNodeTypes]
    val textToRender: String? = if (node is Link) {
      val url = node.destination
      if (url.startsWith("file://")) {
        // File links are rendered by the default implementation
        super.render(node)
        return
      }
      // Otherwise, this is just a regular link
      node.title
    }
    else if (node is Image) {
      // The title may be null, in which case only the children are rendered.
      node.title
    }
    else if (node is Text) {
      BreakMarkerInserter.insertBreakMarkersInLongTokens(node.literal)
    }
    else {
      null
    }
    // Non-file links lose their target: the title, if any, and the link's children are written as
    // plain text.
    textToRender?.let { text -> context.writer.text(text) }
    visitChildren(node)
  }
}
