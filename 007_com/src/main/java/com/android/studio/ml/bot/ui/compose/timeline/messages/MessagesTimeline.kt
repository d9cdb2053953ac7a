package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.ide.CopyPasteManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownStyling
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

private const val BRING_INTO_VIEW_TRACE_LINE_START =
    "androidx.compose.foundation.gestures.ContentInViewNode"

@Composable
fun MessagesTimeline(
    messages: List<ComposeMessage>,
    listState: LazyListState,
    projectProvider: ProjectProvider,
    copyPasteManager: CopyPasteManager,
    studioBotFlags: StudioBotFlags,
    visibilityState: TransitionState<Boolean>,
    isAutoScroll: Boolean,
    onToggleAutoScroll: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onShowActions: (List<ChunkAction>) -> Unit = {},
    onDisposeActions: (List<ChunkAction>) -> Unit = {},
    onDeleteClick: (String) -> Unit = {},
) {
    val transition = rememberTransition(visibilityState, label = "timelineMessagesAppearance")
    val animatedAlpha by transition.animateFloat(label = "FloatAnimation") { isVisible ->
        if (isVisible) 1f else 0f
    }
    val interactionSource = remember { MutableInteractionSource() }

    // A state holder instead of the plain parameter, so the pointer handler and the scroll effect
    // read the latest auto-scroll value without being recreated or restarted.
    val autoScrollStateWrapper = remember { mutableStateOf(isAutoScroll) }

    // Button appears when: Not auto-scrolling AND content is taller than the screen
    val showScrollToolbar by remember(isAutoScroll, listState) {
        derivedStateOf {
            // isAutoScroll is a plain parameter, not state, so it must be a remember key for the
            // derived value to refresh when it changes.
            !isAutoScroll && listState.canScrollForward
        }
    }

    // Keeps the wrapped state in sync with the latest isAutoScroll value.
    remember(isAutoScroll) {
        autoScrollStateWrapper.value = isAutoScroll
        isAutoScroll
    }

    // TODO: review this.
    // When mouse leaves the scrollbar, re-enable auto-scroll so streaming text
    // keeps the invisible pin. This does NOT build momentum because we are not
    // issuing animateScrollBy — we are just restoring auto-scroll programmatically.
    val pointerInputEventHandler: PointerInputEventHandler = remember(onToggleAutoScroll) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                // The loop ends only when this pointerInput is cancelled, by a key change or
                // leaving composition.
                while (true) {
                    val event = awaitPointerEvent()
                    // Exit only re-enables when auto-scroll is off, so the callback is not fired
                    // again while already on.
                    if (event.type == PointerEventType.Exit && !autoScrollStateWrapper.value) {
                        onToggleAutoScroll(true)
                    }
                }
            }
        }
    }
    VerticallyScrollableContainer(
        listState,
        modifier.alpha(animatedAlpha),
        Modifier.pointerInput(
            onToggleAutoScroll,
            pointerInputEventHandler
        ),
        scrollbarInteractionSource = interactionSource
    ) {
        CompositionLocalProvider(
            LocalMarkdownStyling provides TimelineMarkdownStylingTweaker.tweakMarkdownStylingForTimeline(),
        ) {
            MessagesTimelineContent(
                listState = listState,
                onToggleAutoScroll = onToggleAutoScroll,
                lastAutoScroll = isAutoScroll,
                messages = messages,
                projectProvider = projectProvider,
                copyPasteManager = copyPasteManager,
                studioBotFlags = studioBotFlags,
                onShowBotFeedback = onShowActions,
                onDisposeBotFeedback = onDisposeActions,
                onDeleteClick = onDeleteClick,
                showScrollToolbar =showScrollToolbar,
            )
        }
    }

    // --- Background Logic ---
    // Dragging the scrollbar turns auto-scroll off.
    LaunchedEffect(interactionSource, onToggleAutoScroll) {
        interactionSource.interactions.collectLatest { interaction ->
            if (interaction is DragInteraction.Start) {
                onToggleAutoScroll(false)
            }
        }
    }

    // Keyed on the holder object, not its value, so toggling auto-scroll does not restart this
    // effect; the snapshotFlow picks up the change instead.
    LaunchedEffect(listState, autoScrollStateWrapper) {
        // Emits only on changes. Once scrollToEnd reaches the bottom, canScrollForward turns
        // false, so new content that overflows emits true again and scrolls once more.
        snapshotFlow {
            autoScrollStateWrapper.value && listState.canScrollForward
        }.distinctUntilChanged { old, new -> old == new }
            .collectLatest { shouldScroll ->
                if (shouldScroll) {
                    scrollToEnd(
                        listState = listState,
                        scope = this
                    )
                }
            }
    }
}
