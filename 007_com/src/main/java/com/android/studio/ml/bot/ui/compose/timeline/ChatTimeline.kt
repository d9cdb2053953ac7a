/*
 * Renders the chat timeline in Compose. The first overload gathers the controller's state flows
 * and app-level services into plain values, wraps controller methods in remembered lambdas, and
 * passes everything to the second overload. The second overload reads only its parameters and does
 * no collecting of its own. It shows the full timeline for a Content state and a loading indicator
 * for any other state, tagging each root for tests.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.intellij.openapi.ide.CopyPasteManager

import org.jetbrains.annotations.VisibleForTesting

@Composable
fun ChatTimeline(
  activeModelProvider: ModelProvider,
  controller: ComposeTimelineController,
  modifier: Modifier = Modifier,
) {
  // Each collectAsState subscribes to its flow and recomposes this function when a new value
  // arrives, so the values passed on below always hold the latest emission.
  val timelineState by controller.timelineState.collectAsState()
  val modelIssue by controller.modelIssueState.collectAsState()
  val userInfoProvider = GeminiUserInfoProvider.current()
  val userInfo by userInfoProvider.userInfo.collectAsState()
  val deprecatedBannerState by controller.deprecatedBannerState.collectAsState()
  val geminiApiStatusProvider = GeminiApiStatusProvider.getInstance()
  val deprecationPolicy by geminiApiStatusProvider.deprecationPolicyFlow.collectAsState()
  val productBrandingProvider = ProductBrandingProvider.getInstance()
  val queryState by controller.cancellableQueryState.collectAsState()
  val queryBoxController = controller.queryBoxController
  val contextDrawerState = controller.contextDrawerController.state
  val projectProvider = ProjectProvider.wrap(controller.project)
  val copyPasteManager = CopyPasteManager.getInstance()
  val studioBotFlags = controller.studioBotFlags
  // Keying remember on the controller keeps the same function reference across recompositions.
  // Children receiving it therefore see an unchanged parameter; only a different controller
  // produces a new reference.
  val dismissDeprecated = remember(controller) { controller::dismissDeprecated }
  // Submitting needs the current Content state, so this lambda is rebuilt whenever the state or
  // the active model provider changes. For any non-Content state it is null, and the null is
  // passed on as onSubmitClick.
  val submitUserQuery =
    when (val state = timelineState) {
      is TimelineState.Content ->
        remember(controller, state, activeModelProvider) {
          { controller.submitUserQuery(state, activeModelProvider) }
        }

      else -> null
    }

  // Attaching a file follows the same rule as submitting: it is keyed on the controller and the
  // Content state, and it is null while the timeline is not Content.
  val attachFile =
    when (val state = timelineState) {
      is TimelineState.Content ->
        remember(controller, state) { { controller.attachFile(state) } }

      else -> null
    }

  // Auto-scroll is read from a flow, and toggling it goes back through setIsAutoScrollEnabled, so
  // the toggle's effect shows up only after the flow emits the new value.
  val isAutoScroll by controller.isAutoScrollEnabled.collectAsState()

  val appearanceAnimationCompleted =
    remember(controller) { { controller.appearanceAnimationCompleted() } }

  val onToggleAutoScroll = remember(controller) { controller::setIsAutoScrollEnabled }
  // The actions callbacks forward a list of chunk actions to the controller's register and
  // unregister methods. They are remembered on the controller alone, since they capture no other
  // state.
  val onShowActions =
    remember(controller) { { actions: List<ChunkAction> -> controller.registerChunkActions(actions) } }
  val onDisposeActions =
    remember(controller) { { actions: List<ChunkAction> -> controller.unregisterChunkActions(actions) } }
  // Deletion is by conversation id, which is passed straight through to the controller.
  val onDeleteClick =
    remember(controller) { { conversationId: String -> controller.deleteConversation(conversationId) } }
  ChatTimeline(
    timelineState = timelineState,
    queryBoxController = queryBoxController,
    contextDrawerState = contextDrawerState,
    projectProvider = projectProvider,
    copyPasteManager = copyPasteManager,
    studioBotFlags = studioBotFlags,
    modelIssue = modelIssue,
    deprecatedBannerState = deprecatedBannerState,
    dismissDeprecated = dismissDeprecated,
    onSubmitClick = submitUserQuery,
    onAttachClick = attachFile,
    onAppearanceAnimationComplete = appearanceAnimationCompleted,
    deprecationPolicy = deprecationPolicy,
    modifier = modifier,
    userInfo = userInfo,
    productBrandingProvider = productBrandingProvider,
    queryState = queryState,
    responseMode = controller.responseMode,
    geminiApiKeyService = GeminiApiKeyService.getInstance(),
    isAutoScroll = isAutoScroll,
    onToggleAutoScroll = onToggleAutoScroll,
    onShowActions = onShowActions,
    onDisposeActions = onDisposeActions,
    onDeleteClick = onDeleteClick,
  )
}

/**
 * Takes every input as a plain value or callback, with no controller, so it can be called directly
 * with fixed values. The callbacks for showing actions, disposing actions and deleting are
 * nullable but default to empty lambdas, so leaving them out is not the same as passing null.
 */
@Composable
@VisibleForTesting
fun ChatTimeline(
  timelineState: TimelineState,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  modelIssue: ModelIssue,
  deprecatedBannerState: DeprecatedBannerState,
  dismissDeprecated: () -> Unit,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  onAppearanceAnimationComplete: () -> Unit,
  deprecationPolicy: DeprecationPolicy,
  modifier: Modifier = Modifier,
  userInfo: GeminiUserInfo?,
  productBrandingProvider: ProductBrandingProvider,
  queryState: CancellableQueryState,
  responseMode: ResponseMode,
  geminiApiKeyService: GeminiApiKeyService,
  isAutoScroll: Boolean,
  onToggleAutoScroll: (Boolean) -> Unit,
  onShowActions: ((List<ChunkAction>) -> Unit)? = {},
  onDisposeActions: ((List<ChunkAction>) -> Unit)? = {},
  onDeleteClick: ((String) -> Unit)? = {},
) {
  // Only the Content state carries data to draw. Any other state, whatever its type, falls through
  // to the loading branch.
  when (timelineState) {
    is TimelineState.Content -> {
      // All inputs except the timeline state pass through unchanged. The caller's modifier is
      // extended with a test tag that marks the content root.
      TimelineContent(
        timelineState = timelineState,
        queryBoxController = queryBoxController,
        contextDrawerState = contextDrawerState,
        projectProvider = projectProvider,
        copyPasteManager = copyPasteManager,
        deprecationPolicy = deprecationPolicy,
        studioBotFlags = studioBotFlags,
        modelIssue = modelIssue,
        deprecatedBannerState = deprecatedBannerState,
        dismissDeprecated = dismissDeprecated,
        onSubmitClick = onSubmitClick,
        onAttachClick = onAttachClick,
        onAppearanceAnimationComplete = onAppearanceAnimationComplete,
        userInfo = userInfo,
        productBrandingProvider = productBrandingProvider,
        queryState = queryState,
        responseMode = responseMode,
        geminiApiKeyService = geminiApiKeyService,
        isAutoScroll = isAutoScroll,
        onToggleAutoScroll = onToggleAutoScroll,
        modifier = modifier.testTag("chat.timeline.content.root"),
        onShowActions = onShowActions,
        onDisposeActions = onDisposeActions,
        onDeleteClick = onDeleteClick,
      )
    }

    else -> {
      // This branch drops every callback and shows only the indicator. It receives its own test
      // tag so tests can tell it apart from the content root.
      LoadingIndicator(modifier = modifier.testTag("chat.timeline.loading"))
    }
  }
}
