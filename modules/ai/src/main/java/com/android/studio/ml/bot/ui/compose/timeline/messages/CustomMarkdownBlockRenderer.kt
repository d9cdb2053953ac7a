/*
 * Renders an answer's unified Markdown. Each fenced code block whose text matches one of the
 * chunk's code chunks is drawn as CodeBlockWithActions; every other block goes to Jewel's default
 * Markdown renderer. Matching is by block text, so the parsed block and the chunk list must hold
 * the same code for a block to get its actions.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/**
 * Draws an answer's Markdown: each fenced code block that stands for one of the answer's code chunks is drawn as that
 * chunk's [CodeBlockWithActions] (header, copy and action buttons); every other block as plain Markdown.
 */
class CustomMarkdownBlockRenderer(
  private val message: ComposeMessage,
  private val chunk: ComposeChunk.UnifiedMarkdown,
  private val chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  private val projectProvider: ProjectProvider,
  private val styling: MarkdownStyling,
  private val onShowActions: (List<ChunkAction>) -> Unit,
  private val onDisposeActions: (List<ChunkAction>) -> Unit,
) : DefaultMarkdownBlockRenderer(styling) {
  @Composable
  override fun render(block: MarkdownBlock, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier) {
    val codeChunks = chunk.chunks.filterIsInstance<ComposeChunk.Code>()
    // Trailing newlines are trimmed on both sides before comparing, so "val x\n" matches "val x".
    // The first equal chunk wins, so two identical code blocks both map to the earlier chunk.
    val index =
      if (block is MarkdownBlock.CodeBlock.FencedCodeBlock) codeChunks.indexOfFirst { it.markdownBlock.content.trimEnd('\n') == block.content.trimEnd('\n') }
      else -1
    if (index < 0) {
      super.render(block, enabled, onUrlClick, onTextClick, modifier)
      return
    }
    // index counts code chunks only, so the tag numbers code blocks 0, 1, 2 regardless of the text
    // between them.
    CodeBlockWithActions(
      chunk = codeChunks[index],
      message = message,
      projectProvider = projectProvider,
      styling = styling.code.fenced,
      codeBlockTag = chunkTag.codeBlockWithIndex(index),
      onShowActions = onShowActions,
      onDisposeActions = onDisposeActions,
      modifier = modifier,
    )
  }
}
