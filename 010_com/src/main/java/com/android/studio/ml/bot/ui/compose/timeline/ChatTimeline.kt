/*
 * Renders the chat timeline in Compose. A stateful entry point reads a ComposeTimelineController's
 * flows with collectAsState and passes their current values, plus lambdas that call back into the
 * controller, to a stateless overload. That overload either draws the full timeline content or
 * shows a loading indicator. Data flows down as plain parameters and user events flow back up
 * through the lambdas. The stateful path also provides the controller to descendants through
 * LocalComposeTimelineController.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.intellij.openapi.ide.CopyPasteManager

import org.jetbrains.annotations.VisibleForTesting

/** The main entry point for displaying the chat timeline. */
@Composable
fun ChatTimeline(
  navDestination: NavDestination.Timeline,
  activeModelProvider: ModelProvider,
  controller: ComposeTimelineController,
  modifier: Modifier = Modifier,
) {
  // The timeline state is collected once into a delegated value, so the timelineState argument and
  // both Content casts below read the same snapshot. Each new emission from the flow recomposes
  // this function.
  val state by controller.timelineState.collectAsState()
  // The tool calls below find the controller (and its history's lifetime) through the composition.
  CompositionLocalProvider(LocalComposeTimelineController provides controller) {
  // The other flows are collected inline with .value, so an emission from any of them also
  // recomposes. The user message actions map onto two controller calls. Delete goes to
  // deleteConversation. Edit goes to editAndResendQuery with the edited text, and Regenerate calls
  // the same method with null as the text. Both resend paths use the activeModelProvider from this
  // composition. The modifier is forwarded unchanged, and the overload adds the test tags.
  ChatTimeline(
    navDestination = navDestination,
    timelineState = state,
    modelIssue = controller.modelIssueState.collectAsState().value,
    userInfo = GeminiUserInfoProvider.current().userInfo.collectAsState().value,
    deprecationBannerState = controller.deprecationBannerState.collectAsState().value,
    queryBoxController = controller.queryBoxController,
    dismissDeprecated = { controller.dismissDeprecated() },
    contextDrawerState = controller.contextDrawerController.state,
    agentChangesDrawerState = controller.agentChangesDrawerState,
    projectProvider = ProjectProvider.wrap(controller.project),
    copyPasteManager = CopyPasteManager.getInstance(),
    // The submit and attach actions only exist once the timeline has content.
    onSubmitClick =
      (state as? TimelineState.Content)?.let { content ->
        { controller.submitUserQuery(content, activeModelProvider) }
      },
    onAttachClick =
      (state as? TimelineState.Content)?.let { content ->
        { controller.attachFile(content) }
      },
    onAppearanceAnimationComplete = { controller.appearanceAnimationCompleted() },
    deprecationPolicy = GeminiApiStatusProvider.instance.deprecationPolicyFlow.collectAsState().value,
    productBrandingProvider = controller.brandingProvider.collectAsState().value,
    queryState = controller.cancellableQueryState.collectAsState().value,
    studioBotFlags = controller.studioBotFlags,
    responseMode = controller.responseMode,
    geminiApiKeyService = GeminiApiKeyService.instance,
    isAutoScroll = controller.isAutoScrollEnabled.collectAsState().value,
    onToggleAutoScroll = { controller.setIsAutoScrollEnabled(it) },
    onShowActions = { controller.registerChunkActions(it) },
    onDisposeActions = { controller.unregisterChunkActions(it) },
    onUserMessageAction = { action ->
          when (action) {
              is UserMessageAction.Delete -> controller.deleteConversation(action.conversationId)
              is UserMessageAction.Edit -> controller.editAndResendQuery(action.conversationId, action.newText, activeModelProvider)
              is UserMessageAction.Regenerate -> controller.editAndResendQuery(action.conversationId, null, activeModelProvider)
          }
      },
      modifier = modifier
  )
  }
}

/**
 * This overload takes plain values instead of a controller, so tests can pass fixed states and
 * callbacks directly. The three action callbacks are nullable and default to empty lambdas.
 * Passing null explicitly is also turned into a no-op where TimelineContent is called.
 */
@VisibleForTesting
@Composable
fun ChatTimeline(
    navDestination: NavDestination.Timeline,
    timelineState: TimelineState,
    queryBoxController: QueryBoxController,
    contextDrawerState: ContextDrawerState,
    agentChangesDrawerState: AgentChangesDrawerState?,
    projectProvider: ProjectProvider,
    copyPasteManager: CopyPasteManager,
    studioBotFlags: StudioBotFlags,
    modelIssue: ModelIssue,
    deprecationBannerState: DeprecationBannerState,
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
    onUserMessageAction: ((UserMessageAction) -> Unit)? = {},
) {
    // Only TimelineState.Content renders the timeline. Any other state falls through to the
    // loading indicator. For example, while the controller still holds a non-Content state, the
    // stateful overload passes null for onSubmitClick and onAttachClick, and this branch shows
    // loading instead of a query box.
    when (timelineState) {
        is TimelineState.Content -> {
            // StudioBotAppSettings is looked up here rather than passed in, so callers, including
            // tests, cannot substitute it. On this path the plan is always collapsed, its expand
            // and cancel handlers do nothing, and the session topic is fixed to NothingToShow. The
            // null-coalescing on the action callbacks guarantees that TimelineContent receives
            // non-null lambdas.
            TimelineContent(
                navDestination,
                timelineState,
                queryBoxController,
                contextDrawerState,
                agentChangesDrawerState,
                projectProvider,
                copyPasteManager,
                deprecationPolicy,
                studioBotFlags,
                StudioBotAppSettings.getInstance(),
                modelIssue,
                deprecationBannerState,
                dismissDeprecated,
                onSubmitClick,
                onAttachClick,
                onAppearanceAnimationComplete,
                userInfo = userInfo,
                productBrandingProvider = productBrandingProvider,
                queryState = queryState,
                isPlanExpanded = false,
                onPlanExpandedChange = {},
                onCancelPlan = {},
                responseMode = responseMode,
                geminiApiKeyService = geminiApiKeyService,
                isAutoScroll = isAutoScroll,
                onToggleAutoScroll = onToggleAutoScroll,
                sessionTopicState = SessionTopicState.NothingToShow,
                modifier = modifier.testTag("chat.timeline.content.root"),
                onShowActions = onShowActions ?: {},
                onDisposeActions = onDisposeActions ?: {},
                onUserMessageAction = onUserMessageAction ?: {}
            )
        }

        else -> {
            // The caller's modifier is reused with a loading tag. While loading, every callback
            // and every other piece of state passed to this overload is ignored.
            LoadingIndicator(
                modifier = modifier.testTag("chat.timeline.loading")
            )
        }
    }
}
