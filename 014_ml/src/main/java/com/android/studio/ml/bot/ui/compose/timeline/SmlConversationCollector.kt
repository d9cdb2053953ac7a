package com.android.studio.ml.bot.ui.compose.timeline

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
fun getImageAndLinkStrippingParser(): Parser {
  // Replaces every non-file link and every image with plain text, so the output keeps only the
  // words.
  val unlinkingVisitor =
    object : AbstractVisitor() {
      override fun visit(link: Link) {
        if (link.destination.startsWith("file://")) {
          return // File links are kept as they are
        }
        // Replace the link with its title, or its text if it has no title
        (link.title ?: (link.firstChild as? Text)?.literal)?.let { link.insertAfter(Text(it)) }
        link.unlink()
      }

      override fun visit(image: Image) {
        (image.title ?: (image.firstChild as? Text)?.literal)?.let { image.insertAfter(Text(it)) }
        // With no title and no leading text child, the image is removed and nothing is put in its
        // place.
        image.unlink()
      }
    }

  // The visitor runs on every document the parser produces.
  return Parser.builder().postProcessor { node -> node.apply { accept(unlinkingVisitor) } }.build()
}
