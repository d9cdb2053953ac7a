// Stand-in for the IDE's adtui MarkdownProcessorReflectiveFactory: makes a Markdown processor over a given parser.
package com.android.tools.adtui.compose

import org.commonmark.parser.Parser
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

object MarkdownProcessorReflectiveFactory {
  fun create(markdownParser: Parser = Parser.builder().build()): MarkdownProcessor = MarkdownProcessor(markdownParser)
}
