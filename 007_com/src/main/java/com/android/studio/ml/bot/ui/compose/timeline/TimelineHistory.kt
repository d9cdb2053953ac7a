/*
 * Renders the chat timeline as either an empty-state screen or a message list, depending on which
 * subtype of TimelineHistoryState it receives. AnimatedContent keys its content on the state's
 * class, so only a switch between the two subtypes runs a transition; updates within the same
 * subtype recompose in place. The transition spec is remembered and rebuilt only when the pixel
 * offset for the current density changes. The message branch attaches a per-instance id to its
 * root through a custom semantics property, making that id readable from the semantics tree.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.EmptyTimeline
import com.android.studio.ml.bot.ui.compose.timeline.messages.MessagesTimeline
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.intellij.openapi.ide.CopyPasteManager

/**
 * Semantics key holding an Int id; being internal, other code in the module can look the value up
 * on a node.
 */
internal val InstanceIdKey = SemanticsPropertyKey<Int>(name = "InstanceId")

/**
 * Delegating to the key lets a semantics block write instanceId = id, which stores the value under
 * InstanceIdKey.
 */
private var SemanticsPropertyReceiver.instanceId by InstanceIdKey

/** Shows either the empty state or the messages timeline, animating between them. */
@Composable
internal fun TimelineHistory(
    historyState: TimelineHistoryState,
    visibilityState: TransitionState<Boolean>,
    projectProvider: ProjectProvider,
    copyPasteManager: CopyPasteManager,
    studioBotFlags: StudioBotFlags,
    deprecationPolicy: DeprecationPolicy,
    onSendSuggestedQuery: ((String) -> Unit)?,
    responseMode: ResponseMode,
    geminiApiKeyService: GeminiApiKeyService,
    productBrandingProvider: ProductBrandingProvider,
    isAutoScroll: Boolean,
    onToggleAutoScroll: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onShowActions: (List<ChunkAction>) -> Unit = {},
    onDisposeActions: (List<ChunkAction>) -> Unit = {},
    onDeleteClick: (String) -> Unit = {},
) {
    val density = LocalDensity.current
    // The slide lambdas take whole pixels, so 20dp is rounded once here; at density 2.0 this gives
    // 40px.
    val animationOffsetPx = with(density) { 20.dp.roundToPx() }
    // Keyed on the pixel offset, so the same lambda is reused across recompositions and rebuilt
    // only when a density change alters the offset.
    val contentTransform: AnimatedContentTransitionScope<TimelineHistoryState>.() -> ContentTransform =
        remember(animationOffsetPx) {
            {
                // Leaving the empty state: the old content fades out and slides down over 100ms.
                // The message list then fades in from the offset above, running from 150ms to
                // 250ms, so the two never overlap.
                if (initialState is TimelineHistoryState.Empty) {
                    (fadeIn(tween(durationMillis = 100, delayMillis = 150)) +
                            slideInVertically(tween(durationMillis = 100, delayMillis = 150)) {
                                -animationOffsetPx
                            }) togetherWith
                            (fadeOut(tween(durationMillis = 100)) +
                                    slideOutVertically(tween(durationMillis = 100)) { animationOffsetPx }
                                    )
                } else {
                    (fadeIn(tween(durationMillis = 150, delayMillis = 200)) +
                            scaleIn(tween(durationMillis = 150, delayMillis = 200),
                                initialScale = 0.98f
                            )) togetherWith
                            // Otherwise the empty state fades in and grows from 98% scale between
                            // 200ms and 350ms. The outgoing list only fades, over the first 150ms.
                            fadeOut(tween(durationMillis = 150))
                }
            }
        }
    // Using the class as contentKey means two WithMessages states with different messages share a
    // key, so no transition runs between them.
    AnimatedContent(
        targetState = historyState,
        modifier = modifier,
        transitionSpec = contentTransform,
        contentKey = { it::class },
    ) { state ->
        when (state) {
            is TimelineHistoryState.Empty -> {
                // userName is null unless authState is HasProfileInfo. Sample queries are disabled
                // only when the deprecation status is UNSUPPORTED.
                EmptyTimeline(
                    userName =
                        (state.authState as? Authenticator.AuthState.HasProfileInfo)?.profileInfo?.friendlyName,
                    secondLineGreeting = state.secondLineGreeting,
                    sampleQueries = state.sampleQueries,
                    sampleQueriesEnabled =
                        deprecationPolicy.status != DeprecationPolicy.DeprecationStatus.UNSUPPORTED,
                    welcomeInformation = state.welcomeInformation,
                    visibilityState = visibilityState,
                    onSendSuggestedQuery = onSendSuggestedQuery,
                    responseMode = responseMode,
                    projectProvider = projectProvider,
                    bringYourOwnKeyMessage = state.bringYourOwnKeyMessage,
                    releaseChannel = productBrandingProvider.releaseChannel,
                    geminiApiKeyService = geminiApiKeyService,
                    studioBotFlags = studioBotFlags,
                    modifier = Modifier.testTag(tag = "chat.timeline.content.emptyState.root"),
                )
            }

            is TimelineHistoryState.WithMessages -> {
                // Remembered inside this branch, the id stays fixed while the list stays composed.
                // Going to Empty and back discards this branch once its exit ends, so the next
                // list gets a new id.
                val id = remember { IdGenerator.generateId() }
                MessagesTimeline(
                    messages = state.messages,
                    listState = state.lazyScrollState,
                    projectProvider = projectProvider,
                    copyPasteManager = copyPasteManager,
                    studioBotFlags = studioBotFlags,
                    visibilityState = visibilityState,
                    isAutoScroll = isAutoScroll,
                    onToggleAutoScroll = onToggleAutoScroll,
                    modifier = Modifier
                        .testTag(tag = "chat.timeline.content.history.root")
                        .semantics {
                            // Uses the delegated property above, storing the id under
                            // InstanceIdKey on the list's root node.
                            instanceId = id
                        },
                    onShowActions = onShowActions,
                    onDisposeActions = onDisposeActions,
                    onDeleteClick = onDeleteClick,
                )
            }
        }
    }
}
