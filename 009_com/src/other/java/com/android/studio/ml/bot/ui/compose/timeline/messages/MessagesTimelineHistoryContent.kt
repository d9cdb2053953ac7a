/*
 * Shows the chat history as a scrollable lazy list of messages followed by queued messages, with a
 * scrollbar scrim and, when a flag allows it, an animated auto-scroll button at the bottom. The
 * class holds every input as a constructor field, and invoke builds the UI from them, so a new
 * instance is needed to pass new data. Scroll gestures pass through a nested scroll connection
 * that gets the toggle callback and the current auto-scroll flag. The container size and the
 * last-query size are kept in MutableState objects that outlive recompositions and are handed to
 * messagesContent, which reads and writes them.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.timeline.QueuedMessage
import com.android.studio.ml.bot.ui.compose.timeline.UserMessageAction
import com.intellij.openapi.ide.CopyPasteManager

import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Implements a composable function type, so an instance can be passed wherever a composable lambda
 * is expected and is rendered by calling it.
 */
internal class MessagesTimelineHistoryContent(
  private val listState: LazyListState,
  private val onToggleAutoScroll: (Boolean) -> Unit,
  private val isAutoScroll: Boolean,
  private val messages: List<ComposeMessage>,
  private val onUserMessageAction: (UserMessageAction) -> Unit,
  private val studioBotFlags: StudioBotFlags,
  private val projectProvider: ProjectProvider,
  private val copyPasteManager: CopyPasteManager,
  private val onShowActions: (List<ChunkAction>) -> Unit,
  private val onDisposeActions: (List<ChunkAction>) -> Unit,
  private val productBrandingProvider: ChatBrandingProvider,
  private val queuedMessages: List<QueuedMessage>,
  private val onRemoveFromQueue: (QueuedMessage) -> Unit,
  private val onSendFromQueue: (QueuedMessage) -> Unit,
  private val isScrollToolbarVisible: State<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Tied to listState and used by verticalScrollScrim, so the scrim follows the same scroll
    // position as the list.
    val scrollbarAdapter = rememberScrollbarAdapter(listState)
    // Created once and handed to the scroll connection.
    val stackWalker = remember { StackWalker.getInstance() }
    // isAutoScroll is a key, so the connection is recreated whenever the auto-scroll flag or
    // onToggleAutoScroll changes.
    val nestedScrollConnection =
      remember(onToggleAutoScroll, isAutoScroll, stackWalker) {
        // Gets the shared walker, the toggle callback and the auto-scroll value captured at
        // creation time, so it depends on the remember keys above to see a new value.
        MessagesTimelineScrollConnection(stackWalker, onToggleAutoScroll, isAutoScroll)
      }
    Box(
      modifier = Modifier
    ) {
      // Starts at IntSize.Zero until the list's first layout, then holds the list's size as set by
      // the onSizeChanged modifier below.
      val containerSizeState: MutableState<IntSize> = remember {
        mutableStateOf(IntSize.Zero)
      }
      // Remember the size of the container of the last query in the history.
      val lastQuerySize: MutableState<IntSize> = remember { mutableStateOf(IntSize.Zero) }
      // Yields -1 when no message is a UserQuestion; for [UserQuestion, answer, UserQuestion,
      // answer] it yields 2, and it is recomputed only when messages changes.
      val lastQueryIndex =
        remember(messages) {
          messages.indexOfLast { it is ComposeMessage.UserQuestion }
        }
      // The onSizeChanged callback is remembered so the modifier gets the same lambda instance on
      // each recomposition.
      LazyColumn(
        modifier =
          Modifier
            .fillMaxHeight()
            .verticalScrollScrim(
              scrollbarAdapter = scrollbarAdapter,
              backgroundColor = JewelTheme.globalColors.toolwindowBackground,
            )
            .nestedScroll(nestedScrollConnection)
            .testTag("chat.timeline.content.history.messages")
            .onSizeChanged(remember { { size: IntSize -> containerSizeState.value = size } }),
        state = listState,
        contentPadding = StudioBotComposeUi.Timeline.History.contentPadding,
        verticalArrangement = Arrangement.spacedBy(StudioBotComposeUi.Timeline.History.messageGapHeight),
        content = remember(
          messages,
          onUserMessageAction,
          studioBotFlags,
          lastQueryIndex,
          projectProvider,
          copyPasteManager,
          onShowActions,
          onDisposeActions,
          productBrandingProvider,
          queuedMessages,
          onRemoveFromQueue,
          onSendFromQueue
        ) {
          // containerSizeState and lastQuerySize are not remember keys because the same
          // MutableState objects survive every recomposition, and messagesContent reads their
          // current values rather than snapshots.
          messagesContent(
            messages,
            queuedMessages,
            onUserMessageAction,
            studioBotFlags,
            lastQueryIndex,
            projectProvider,
            copyPasteManager,
            onShowActions,
            onDisposeActions,
            productBrandingProvider,
            containerSizeState,
            lastQuerySize,
            onRemoveFromQueue,
            onSendFromQueue
          )
        }
      )
      // Without the flag the button is never composed, and isScrollToolbarVisible is not read
      // here.
      if (studioBotFlags.isAutoScrollButtonEnabled) {
        // Reading isScrollToolbarVisible.value during composition makes this recompose when it
        // changes. The scale spring uses damping 0.6, so it overshoots and grows from 0.8 anchored
        // at the bottom centre (0.5, 1). The fade uses damping 1 and stiffness 3800, so it settles
        // fast without overshoot. Exit mirrors enter, and the button's content comes from
        // autoScrollButtonContent with the same toggle callback the scroll connection uses.
        AnimatedVisibility(
          visible = isScrollToolbarVisible.value,
          modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 8.dp),
          enter = scaleIn(
            animationSpec = spring(dampingRatio = 0.6f, stiffness = 800f),
            initialScale = 0.8f,
            transformOrigin = TransformOrigin(0.5f, 1f),
          ) + fadeIn(
            animationSpec = spring(dampingRatio = 1f, stiffness = 3800f),
          ),
          exit = scaleOut(
            animationSpec = spring(dampingRatio = 0.6f, stiffness = 800f),
            targetScale = 0.8f,
            transformOrigin = TransformOrigin(0.5f, 1f),
          ) + fadeOut(
            animationSpec = spring(dampingRatio = 1f, stiffness = 3800f),
          ),
          content = autoScrollButtonContent(onToggleAutoScroll),
        )
      }
    }
  }
}
