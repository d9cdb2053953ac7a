package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import com.intellij.openapi.ide.CopyPasteManager
import org.jetbrains.annotations.VisibleForTesting

// Wraps message content in a smart code copy action by providing a clipboard that copies the
// message's text and code chunks.
@Composable
fun WithSmartCodeCopyAction(
  message: ComposeMessage,
  copyPasteManager: CopyPasteManager,
  content: @Composable () -> Unit,
) {
  val currentClipboard = LocalClipboard.current

  val customClipboard =
    remember(message.chunks) {
      createClipboardForMessage(message, currentClipboard, copyPasteManager)
    }

  // Copy actions inside the content resolve LocalClipboard to this message clipboard.
  CompositionLocalProvider(LocalClipboard provides customClipboard) {
    DisableSelection { content() }
  }
}

@VisibleForTesting
fun createClipboardForMessage(
  message: ComposeMessage,
  baseClipboard: Clipboard,
  copyPasteManager: CopyPasteManager,
  logMetrics: Boolean = true,
): Clipboard {
  // Segments at odd indexes after splitting on backticks are inline code spans; keep the rest.
  val textChunksWithoutInlineCode =
    message.chunks
      .flatMap {
        // Only Text chunks, top-level or one level inside UnifiedMarkdown, are kept. For example,
        // "run `ls` now" keeps "run " and " now"; after an unpaired backtick the rest of that
        // chunk is dropped.
        when (it) {
          is ComposeChunk.Text -> listOf(it)
          is ComposeChunk.UnifiedMarkdown -> it.chunks.filterIsInstance<ComposeChunk.Text>()
          else -> emptyList()
        }
      }
      .map { chunk -> chunk.text.split("`").filterIndexed { index, _ -> index % 2 == 0 } }

  // Code chunks are gathered from the same two levels, in chunk order.
  val codeChunks =
    message.chunks.flatMap {
      when (it) {
        is ComposeChunk.Code -> listOf(it)
        is ComposeChunk.UnifiedMarkdown -> it.chunks.filterIsInstance<ComposeChunk.Code>()
        else -> emptyList()
      }
    }

  return MessageClipboard(
    baseClipboard,
    textChunksWithoutInlineCode,
    codeChunks,
    logMetrics,
    message,
    copyPasteManager,
  )
}
