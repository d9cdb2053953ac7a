/*
 * Applies one streamed response chunk to the message being received and is invoked once per
 * incoming chunk. A tool call response is attached to the tool call that ends the message. Code,
 * text and markdown chunks are merged into, or placed after, the last unified markdown chunk
 * through helpers on the receiving state. Any other chunk is appended to the message unchanged.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import kotlinx.coroutines.CoroutineScope

class AppendChunkStep(
  private val chunk: ComposeChunk,
  private val state: SmlConversationCollector.InterpreterState.ReceivingResponse,
  private val projectProvider: ProjectProvider,
  private val scope: CoroutineScope
) {
  suspend operator fun invoke() {
    // A response never becomes a chunk of its own. If the message is empty or does not end with a
    // ToolCall, the response is dropped.
    if (chunk is ComposeChunk.ToolCallResponse) {
      // A tool call response completes the tool call that was appended last.
      val toolCall = state.message.chunks.lastOrNull()
      if (toolCall is ComposeChunk.ToolCall) {
        // last() cannot throw here, because lastOrNull() has just returned a ToolCall.
        state.message.replaceChunk(
          state.message.chunks.last(),
          state.addResponse(toolCall, chunk.response)
        )
      }
    } else when (chunk) {
        is ComposeChunk.Code,
        is ComposeChunk.Text,
        is ComposeChunk.Markdown,
        is ComposeChunk.UnifiedMarkdown -> {
          val unifiedMarkdownChunk = state.lastUnifiedMarkdownChunk
          // The casts below throw unless this check has ensured that both the last inner chunk and
          // the incoming chunk are Markdown.
          if (state.shouldMergeMarkdownChunks(unifiedMarkdownChunk, chunk)) {
            // With three inner chunks, lastIndex is 2, so only the newest inner chunk is replaced
            // by the merge result.
            val lastIndex = unifiedMarkdownChunk.chunks.size - 1
            val lastChunk = unifiedMarkdownChunk.chunks[lastIndex] as ComposeChunk.Markdown
            val newChunks =
              state.mergeMarkdownChunks(lastChunk, chunk as ComposeChunk.Markdown, projectProvider)
            unifiedMarkdownChunk.replaceChunk(lastIndex, newChunks)
            // The raw markdown is rebuilt by linkifying the existing text together with the new
            // chunk's raw markdown for the current project.
            val updatedMarkdown = linkifyMarkdown(
              unifiedMarkdownChunk.rawMarkdown,
              chunk.rawMarkdown,
              project = projectProvider.project
            )
            state.replaceUnifiedMarkdownChunkWithNewMarkdown(unifiedMarkdownChunk, updatedMarkdown)
          } else if (state.shouldMergeCodeChunks(unifiedMarkdownChunk, chunk)) {
            // The Code casts rely on shouldMergeCodeChunks in the same way the markdown branch
            // relies on its own check.
            val lastIndex = unifiedMarkdownChunk.chunks.size - 1
            val lastChunk = unifiedMarkdownChunk.chunks[lastIndex] as ComposeChunk.Code
            val newChunk = state.mergeCodeChunks(lastChunk, chunk as ComposeChunk.Code)
            unifiedMarkdownChunk.replaceChunk(lastIndex, newChunk)
            // Code merges append the code text directly to the raw markdown, without linkifying.
            val updatedMarkdown = unifiedMarkdownChunk.rawMarkdown + chunk.code.text
            state.replaceUnifiedMarkdownChunkWithNewMarkdown(unifiedMarkdownChunk, updatedMarkdown)
          } else {
            // Before a new inner chunk starts, the previous last code chunk is passed for parsing
            // on the state's EDT and code-parsing dispatchers in this scope.
            state.parseLastCodeChunkAndAddActionsIfNeeded(
              unifiedMarkdownChunk,
              scope,
              state.edtDispatcher,
              state.codeParsingDispatcher,
              projectProvider
            )
            // Markdown and Code go to state helpers together with the unified chunk. Text and
            // UnifiedMarkdown are added to the message as they are.
            when (chunk) {
              is ComposeChunk.Markdown ->
                  state.processNewMarkdownChunk(unifiedMarkdownChunk, chunk)
              is ComposeChunk.Code -> state.processNewCodeChunk(unifiedMarkdownChunk, chunk)
                else -> state.message.addChunk(chunk)
            }
          }
        }
        else -> state.message.addChunk(chunk)
      }
  }
}
