/*
 * Renders the chat history as a scrolling list of messages, with an auto-scroll button that can
 * float over its bottom edge. The invoke method builds a nested-scroll connection from the
 * auto-scroll callback and current auto-scroll flag, and attaches it to the list. It finds the
 * index of the latest user question and records the list's viewport size, then passes both, plus a
 * size holder for that question, to messagesLazyContent. A flag decides whether the button is
 * composed at all, and the isScrollToolbarVisible state decides whether it is shown.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.spring
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.intellij.openapi.ide.CopyPasteManager

import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Holds every input of the timeline as constructor values, so invoke can be called as a composable
 * with no arguments, while the callbacks pass user actions back to the caller.
 */
internal class MessagesTimelineContentLambda(
    private val listState: LazyListState,
    private val onToggleAutoScroll: (Boolean) -> Unit,
    private val isAutoScroll: Boolean,
    private val messages: List<ComposeMessage>,
    private val projectProvider: ProjectProvider,
    private val copyPasteManager: CopyPasteManager,
    private val studioBotFlags: StudioBotFlags,
    private val onShowActions: (List<ChunkAction>) -> Unit,
    private val onDisposeActions: (List<ChunkAction>) -> Unit,
    private val onDeleteClick: (String) -> Unit,
    private val isScrollToolbarVisible: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The same adapter drives the scrim drawn at the list's scroll edges, and it is remembered
        // per listState.
        val scrollbarAdapter = rememberScrollbarAdapter(listState)
        // Remembered with no keys, so one StackWalker instance is kept for the life of this
        // composition slot.
        val stackWalker = remember { StackWalker.getInstance() }
        // Keyed only on the callback and walker. isAutoScroll is not a key, so the connection
        // keeps the value it had when it was built, until onToggleAutoScroll changes.
        val scrollConnection = remember(onToggleAutoScroll, stackWalker) {
            MessagesScrollConnection(
                stackWalker = stackWalker,
                onToggleAutoScroll = onToggleAutoScroll,
                isAutoScroll = isAutoScroll,
            )
        }

        // TopStart places the list. The button opts out of it with its own BottomCenter alignment.
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            // Starts at zero until the first layout pass reports the list's measured size.
            val viewportSize = remember { mutableStateOf(IntSize.Zero) }
            // Passed as the State holder rather than its value, like viewportSize, so
            // messagesLazyContent works with the live object.
            val lastQuerySize = remember { mutableStateOf(IntSize.Zero) }
            // Index of the most recent user question, or -1 if there is none.
            val lastQueryIndex = remember(messages) {
                // For example, with [question, answer, question, answer] this gives 2. It is
                // recomputed only when messages changes.
                messages.indexOfLast {
                    it is ComposeMessage.UserQuestion
                }
            }

            // The nested-scroll modifier routes this list's scroll deltas through
            // scrollConnection. onSizeChanged sits last in the chain and reports the size after
            // fillMaxHeight has been applied.
            LazyColumn(
                modifier = Modifier.fillMaxHeight()
                    .verticalScrollScrim(
                        scrollbarAdapter = scrollbarAdapter,
                        color = JewelTheme.globalColors.panelBackground,
                    )
                    .nestedScroll(scrollConnection)
                    .testTag("chat.timeline.content.history.messages")
                    .onSizeChanged {
                        // Fires on each size change, including window resizes, so content sized
                        // against the viewport picks up the new bounds.
                        viewportSize.value = it
                    },
                state = listState,
                contentPadding = StudioBotComposeUi.Timeline.History.contentPadding,
                verticalArrangement = Arrangement.spacedBy(
                    StudioBotComposeUi.Timeline.History.messageGapHeight
                ),
                content = {
                    messagesLazyContent(
                        messages = messages,
                        lastQueryIndex = lastQueryIndex,
                        projectProvider = projectProvider,
                        copyPasteManager = copyPasteManager,
                        studioBotFlags = studioBotFlags,
                        onShowActions = onShowActions,
                        onDisposeActions = onDisposeActions,
                        onDeleteClick = onDeleteClick,
                        contentViewportSize = viewportSize,
                        lastQuerySize = lastQuerySize,
                    )
                }
            )

            // When the flag is off, neither the button nor its animation is composed, and
            // isScrollToolbarVisible is never read here.
            if (studioBotFlags.isAutoScrollButtonEnabled()) {
                // Enter scales up from 0.8 toward full size and fades in, anchored at the bottom
                // centre (0.5, 1.0), so the button appears to grow upward from its bottom edge.
                // Exit mirrors this. Scale uses the spatial spring and fade uses the effects
                // spring.
                AnimatedVisibility(
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp),
                    visible = isScrollToolbarVisible.value,
                    enter = scaleIn(
                        animationSpec = spring(
                            dampingRatio = MotionTokens.Expressive.springFastSpatialDamping,
                            stiffness = MotionTokens.Expressive.springFastSpatialStiffness,
                        ),
                        initialScale = 0.8f,
                        transformOrigin = TransformOrigin(0.5f, 1.0f),
                    ) + fadeIn(
                        animationSpec = spring(
                            dampingRatio = MotionTokens.Expressive.springFastEffectsDamping,
                            stiffness = MotionTokens.Expressive.springFastEffectsStiffness,
                        ),
                    ),
                        exit = scaleOut(
                            animationSpec = spring(
                                dampingRatio = MotionTokens.Expressive.springFastSpatialDamping,
                                stiffness = MotionTokens.Expressive.springFastSpatialStiffness,
                            ),
                            targetScale = 0.8f,
                            transformOrigin = TransformOrigin(0.5f, 1.0f),
                        ) + fadeOut(
                            animationSpec = spring(
                                dampingRatio = MotionTokens.Expressive.springFastEffectsDamping,
                                stiffness = MotionTokens.Expressive.springFastEffectsStiffness,
                            )
                        ),
                ) {
                    // Receives the same callback given to the scroll connection, so both the
                    // button and scrolling report changes through one path.
                    autoScrollButton(onToggleAutoScroll)
                }
            }
        }
    }
}
