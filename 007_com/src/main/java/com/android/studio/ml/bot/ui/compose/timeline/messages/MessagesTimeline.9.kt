package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.modifiers.animateContentHeight
import com.android.studio.ml.bot.ui.compose.timeline.MessageImageAttachments
import com.intellij.openapi.ide.CopyPasteManager
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter

// Lays out the chunks of one message in a column and shows image attachments for user questions.
@Composable
private fun MessageBody(
  message: ComposeMessage,
  tag: LayoutTags.Timeline.Content.History.Message,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  modifier: Modifier = Modifier,
) {
  WithSmartCodeCopyAction(message = message, copyPasteManager = copyPasteManager) {
    Column(
      modifier =
        modifier
          .animateContentHeight(
            animationSpec =
              spring(
                dampingRatio = MotionTokens.Standard.springFastSpatialDamping,
                stiffness = MotionTokens.Standard.springFastSpatialStiffness,
              )
          )
          .fillMaxWidth()
          .testTag(tag.chunksContainer),
      verticalArrangement = Arrangement.spacedBy(StudioBotComposeUi.Timeline.History.chunkGapHeight),
      horizontalAlignment = Alignment.Start,
    ) {
      // Chunks have no explicit key, so remembered state stays with the index, not with the chunk
      // object.
      message.chunks.forEachIndexed { index, chunk ->
        val chunkTag = tag.chunkWithIndex(index)
        // Each chunk gets its own scope, created inside the loop, so the scope belongs to that
        // chunk's position in the loop. It is cancelled when that position leaves composition, for
        // example when the message has fewer chunks.
        val coroutineScope = rememberCoroutineScope()
        // Keyed on both provider and scope, so a new highlighter is built whenever either one
        // changes.
        val highlighter =
          remember(projectProvider, coroutineScope) {
            HighlighterProvider.getHighlighter(projectProvider.getProject(), coroutineScope)
          }
        // Only this chunk's content reads its own highlighter through the local.
        CompositionLocalProvider(LocalCodeHighlighter provides highlighter) {
          messageBodyChunk(
            message = message,
            chunk = chunk,
            tag = chunkTag,
            projectProvider = projectProvider,
            showActions = onShowActions,
            disposeActions = onDisposeActions,
          )
        }
      }
      // Attachments come after all chunks and appear only for user questions that have at least
      // one image.
      if (message is ComposeMessage.UserQuestion && message.imageAttachments.isNotEmpty()) {
        MessageImageAttachments(message.imageAttachments, tag.attachments)
      }
    }
  }
}
