package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation.BlockedCodeChunk
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.SmlConversation.TextChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.TopicRecognizer
import com.android.studio.ml.util.ContentUtils
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content.TextContent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Utility class to used for extracting code blocks and markdown text from a chat response.
 *
 * The class is responsible for detecting opening and closing inline ` characters by buffering
 * text until the start of a code block is determined, or a newline is reached indicating that
 * it is not a code block.
 *
 * Special cases a are handled:
 * - language is prepended to code block on first chunk
 * - code may appear inline
 *
 * Example:
 * ```
 * val markdownText = "Here are some ```logcat errors: \n```
 * ```text
 *  FATAL EXCEPTION: main
 *  java.lang.NullPointerException
 *  ```
 *  Let me know if you need help fixing these errors.
 *  ```
 */
internal class ChatMarkdownChunker {
  // The buffer we use to collect text that will later be emitted
  private val textBuffer = StringBuilder()
  // The citations for the current conversation
  private var citations: List<Citation> = emptyList()
  // Whether the current text is parsed as inside a code block
  private var insideCodeBlock: Boolean = false
  // The language of the current code block
  private var codeBlockLanguage: String = ""
  // Stores oders of backticks between chunks when markdown separators are spread between
  // chunks
  private var separatorBuffer = ""

  /*
   * This function is used to check whether a code block has started and set the language if it has
   * The markdown block is not printed until the entire block is accumulated, but we want to set
   * the language of the UI while the text is being streamed for better UX
   * Other variables (insideCodeBlock) maintain the state of the current chunk, but they do not
   * get re-evaluated if a streamed chunked ends early
   * e.g. "```text\n Let me " followed by "answer your question. ```" should still be parsed as text
   */
  private fun parseCodeBlockStartIfPossible() {
    // Verify is "```" is present -- if no, this is not a code block
    if (textBuffer.startsWith(CODE_BLOCK_SEPARATOR)) {
      if (!textBuffer.contains("\n")) {
        if (textBuffer.length > CODE_BLOCK_SEPARATOR.length) {
          // if the buffer contains a '```', check if it is an opening or closing delimiter
          if (!textBuffer.endsWith(CODE_BLOCK_SEPARATOR)) {
            codeBlockLanguage = textBuffer.substring(CODE_BLOCK_SEPARATOR.length, textBuffer.length - "\n".length)
            textBuffer.clear()
          } else {
            // edge case, "``````"
            textBuffer.delete(0, CODE_BLOCK_SEPARATOR.length)
          }
        } else {
          // When the buffer is exactly "```", the bare fence is dropped.
          textBuffer.clear()
        }
      } else {
        // The language keeps its newline and the buffer keeps only the code. For example,
        // "```kotlin\nval a" gives language "kotlin\n" and buffer "val a", and emitCode needs that
        // newline to rebuild the fence.
        codeBlockLanguage = textBuffer.substring(
          CODE_BLOCK_SEPARATOR.length,
          textBuffer.indexOf("\n") + "\n".length
        )
        textBuffer.delete(0, textBuffer.indexOf("\n") + "\n".length)
      }
    }
  }

  /**
   * Used to emit a response to the collector.
   * This is called when:
   * 1. A new code block separator is encountered
   * 2. A new opener or closer is found and there is text in the buffer
   * If there is text in the buffer, it is emitted as a chunk.
   */
  private suspend fun tryEmit(
    flowCollector: FlowCollector<ResponseChunk>,
    conversationId: String,
    metadata: SmlMetadata,
  ) {
    if (textBuffer.length > 0) {
      // Any citation with BLOCK replaces the whole buffer, code or text, with a BlockedCodeChunk.
      val shouldHardBlockCode = citations.any { citation ->
        citation.action == CitationAction.BLOCK
      }
      when {
        shouldHardBlockCode -> {
          // Remove previous text that was extracted if the citation action indicates to not print
          // this will help to prevent partial emits that contain code that should be blocked
          flowCollector.emit(
            BlockedCodeChunk(
              conversationId,
              metadata
            )
          )
          // Clearing drops the blocked content, so it is never emitted later.
          textBuffer.clear()
        }

        insideCodeBlock -> {
          parseCodeBlockStartIfPossible()
          // A buffer that held only the fence and language yields no chunk.
          if (textBuffer.length > 0) {
            emitCode(
              flowCollector,
              textBuffer.toString(),
              codeBlockLanguage,
              conversationId,
              metadata
            )
          }
          textBuffer.clear()
        }

        else -> {
          emitText(flowCollector, textBuffer.toString(), conversationId, metadata)
          textBuffer.clear()
        }
      }
    }
  }

  /**
   * Process the incoming text chunk and buffer the result if necessary.
   */
  suspend fun processResponse(
    flowCollector: FlowCollector<ResponseChunk>,
    response: TextContent,
    conversationId: String,
    metadata: SmlMetadata,
  ) {
    // Verified responses skip parsing and leave buffered text, held ticks and code-block state
    // untouched.
    if (response.metadata["IS_VERIFIED_RESPONSE"] == true) {
      // Response is a verified response and we can emit the chunk as is
      flowCollector.emit(
        TextChunk(
          response.text,
          conversationId = conversationId,
          metadata = metadata,
          verified = true,
        )
      )
      return
    }

    // Only the latest response's citations are kept, and they judge everything still buffered.
    this.citations = response.citations

    // Ticks held back from the previous chunk go back in front, so a fence split across chunks is
    // found here. For example, "foo``" followed by "`kotlin\n" becomes "```kotlin\n".
    val markdownChunk = separatorBuffer + response.text
    separatorBuffer = ""

    var lastIndex = 0
    var nextIndex = markdownChunk.indexOf(CODE_BLOCK_SEPARATOR)

    while (nextIndex != -1) {
      if (!insideCodeBlock) {
        // If not inside a code block, append text before the delimiter
        textBuffer.append(markdownChunk.substring(lastIndex, nextIndex)) // Append text before delimiter
        tryEmit(flowCollector, conversationId, metadata)
        when {
          // A fence at the very end of the chunk is held back without opening a block, because the
          // language or more ticks may follow.
          nextIndex == markdownChunk.length - CODE_BLOCK_SEPARATOR.length -> {
            // special case, we can can only set the markdown buffer to the found ticks
            // without emitting because the emit function will throw away text when the indexOf fails
            separatorBuffer = CODE_BLOCK_SEPARATOR
          }
          // special case, code for languages might be missing. If no language, consider this block
          // to be generic code
          !markdownChunk.substring(nextIndex).contains("\n") && !markdownChunk.substring(nextIndex + CODE_BLOCK_SEPARATOR.length).contains(CODE_BLOCK_SEPARATOR) -> {
            // This is reached when nothing after this fence has a newline or another fence, e.g.
            // "```kot". Unless it ends in a tick, the fence and that rest wait in separatorBuffer
            // for the next chunk.
            val possibleBlock = markdownChunk.substring(nextIndex).removePrefix(prefix = CODE_BLOCK_SEPARATOR)
            if (possibleBlock.endsWith("`")) {
              // if undetermined language string ends with closing ticks, treat as code block
              insideCodeBlock = true
              textBuffer.append(CODE_BLOCK_SEPARATOR)
            } else {
              // otherwise save the ticks to be used as a separator
              separatorBuffer = "```"
              // only append when there is no go ahead to do this we will checking the next character
              // to see whether it is a third backtick
              separatorBuffer += possibleBlock
            }
          }
          else -> {
            // The opening ticks go into the buffer so parseCodeBlockStartIfPossible can later
            // split off the language.
            insideCodeBlock = true
            textBuffer.append(CODE_BLOCK_SEPARATOR) // add opening ticks
          }
        }
      } else {
        // If inside a code block, append text up to and including the closing delimiter
        textBuffer.append(markdownChunk.substring(lastIndex, nextIndex + CODE_BLOCK_SEPARATOR.length))
        // The closing fence is emitted with the code while insideCodeBlock is still true, and only
        // then is the state reset.
        tryEmit(flowCollector, conversationId, metadata)
        insideCodeBlock = false
        // The language is cleared only at the closing fence, so every partial CodeChunk of one
        // streamed block carries it.
        codeBlockLanguage = ""
      }

      lastIndex = nextIndex + CODE_BLOCK_SEPARATOR.length
      nextIndex = markdownChunk.indexOf(CODE_BLOCK_SEPARATOR, lastIndex)
    }

    // This handles the tail after the last fence. One or two trailing ticks may start a fence that
    // the next chunk finishes, so they wait in separatorBuffer and only the text before them is
    // buffered. If the rest of the chunk was already stashed with its unfinished fence, nothing is
    // appended, so that text is parsed once, with the next chunk.
    if (!markdownChunk.endsWith(CODE_BLOCK_SEPARATOR)) {
      if (markdownChunk.endsWith("``")) {
        textBuffer.append(markdownChunk.substring(startIndex = lastIndex, endIndex = markdownChunk.lastIndexOf("``")))
        separatorBuffer = "``"
      } else if (markdownChunk.endsWith("`")) {
        textBuffer.append(markdownChunk.substring(startIndex = lastIndex, endIndex = markdownChunk.lastIndexOf("`")))
        separatorBuffer = "`"
      } else {
        // Append any remaining code block chunk or if we didn't find any more triple backticks
        if (separatorBuffer.isEmpty()) {
          // don't empty ticks to begin to avoid duplicating previously stored ticks
          textBuffer.append(markdownChunk.substring(lastIndex))
          separatorBuffer = ""
          // if the buffer contains text, see if there is more marked down text to emit
          tryEmit(flowCollector, conversationId, metadata)
        }
      }
    }
  }

  /**
   * Emit any remaining text in the buffer.
   */
  suspend fun onComplete(
    flowCollector: FlowCollector<ResponseChunk>,
    conversationId: String,
    metadata: SmlMetadata,
  ) {
    // add any remaining ticks to the buffer (we could be waiting on more, but chat finished)
    textBuffer.append(separatorBuffer)
    // emit any final remaining text
    tryEmit(flowCollector, conversationId, metadata)
  }

  private suspend fun emitText(
    flowCollector: FlowCollector<ResponseChunk>,
    text: String,
    conversationId: String,
    metadata: SmlMetadata,
  ) {
    val textToEmit = text.toString()
    flowCollector.emit(
      TextChunk(
        textToEmit,
        verified = false,
        topics = TopicRecognizer.find(textToEmit),
        conversationId = conversationId,
        metadata = metadata
      )
    )
  }

  private suspend fun emitCode(
    flowCollector: FlowCollector<ResponseChunk>,
    text: String,
    language: String,
    conversationId: String,
    metadata: SmlMetadata,
  ) {
    // This rebuilds a whole fenced block for getCodeBlockData. Language "kotlin\n" and text "val a
    // = 1\n```" give "```kotlin\nval a = 1\n```". Text still missing its closing fence gets one
    // added.
    val codeBlock = CODE_BLOCK_SEPARATOR + language + text + when {
      // special case, handle the case where we find backticks in a code block, and do not emit
      // the extra backticks, creating a lonely tick in the followup text chunk's buffer
      text.endsWith(CODE_BLOCK_SEPARATOR) -> ""
      else -> "\n$CODE_BLOCK_SEPARATOR"
    }
    val (code, parsedLanguage) = ContentUtils.getCodeAndLanguage(codeBlock)
    flowCollector.emit(
      CodeChunk(
        text = code,
        language = parsedLanguage,
        conversationId = conversationId,
        metadata = metadata
      )
    )
  }

  companion object {
    private const val CODE_BLOCK_SEPARATOR = "```"
  }
}
