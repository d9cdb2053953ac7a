/*
 * Renders the chat conversation panel in two layers. The controller-bound overload collects the
 * controller's and the application services' state flows into plain values with collectAsState, so
 * any emission recomposes the panel. It also turns controller methods into callbacks and hands
 * everything to the stateless overload. That overload picks the view from the timeline state
 * alone: a Content state gets the full TimelineContent, and any other state gets a loading
 * indicator. Submit and attach are wired only while the state is Content, so they are null in
 * every other state.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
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

/** The default conversation panel object for displaying the content. */
@Composable
fun ChatTimeline(
  navDestination: NavDestination.Timeline,
  activeModelProvider: ModelProvider,
  controller: ComposeTimelineController,
  modifier: Modifier = Modifier,
) {
  // Delegated once and then read in three places: the argument and the two when expressions below.
  // Each when binds the smart-cast Content value into its lambda, so a submit or attach click acts
  // on the Content snapshot from the composition that built the lambda. A new emission from the
  // flow recomposes and builds fresh lambdas.
  val timelineState by controller.timelineState.collectAsState()
  // Maps controller members onto the stateless overload's parameters. The ProjectProvider wrapper
  // is remembered with controller as its key, so it is rebuilt only when a different controller is
  // passed in, not on every recomposition. The user message actions all route through controller
  // methods: Delete removes the conversation by id, and Edit resends with the new text. Regenerate
  // calls the same editAndResendQuery with newText set to null. Edit and Regenerate both use the
  // activeModelProvider captured from this call.
  ChatTimeline(
    navDestination = navDestination,
    timelineState = timelineState,
    modelIssue = controller.modelIssueState.collectAsState().value,
    userInfo = GeminiUserInfoProvider.current().userInfo.collectAsState().value,
    deprecationBannerState = controller.deprecationBannerState.collectAsState().value,
    deprecationPolicy =
      GeminiApiStatusProvider.getInstance().deprecationPolicyFlow.collectAsState().value,
    productBrandingProvider = controller.brandingProvider.collectAsState().value,
    dismissDeprecated = { controller.dismissDeprecated() },
    queryBoxController = controller.queryBoxController,
    contextDrawerState = controller.contextDrawerController.state,
    agentChangesDrawerState = controller.agentChangesDrawerState,
    projectProvider = remember(controller) { ProjectProvider.wrap(controller.project) },
    copyPasteManager = CopyPasteManager.getInstance(),
    studioBotFlags = controller.studioBotFlags,
    onSubmitClick =
      when (val state = timelineState) {
        is TimelineState.Content ->
          ({ controller.submitUserQuery(state = state, modelProvider = activeModelProvider) })
        else -> null
      },
    onAttachClick =
      when (val state = timelineState) {
        is TimelineState.Content -> ({ controller.attachFile(state = state) })
        else -> null
      },
    onAppearanceAnimationComplete = { controller.appearanceAnimationCompleted() },
    appSettings = controller.appSettings,
    queryState = controller.cancellableQueryState.collectAsState().value,
    isPlanExpanded = controller.isPlanExpanded.collectAsState().value,
    onPlanExpandedChange = { expanded -> controller.setPlanExpanded(expanded) },
    onCancelPlan = { controller.cancelPlan() },
    responseMode = controller.responseMode,
    modifier = modifier,
    geminiApiKeyService = GeminiApiKeyService.getInstance(),
    isAutoScroll = controller.isAutoScrollEnabled.collectAsState().value,
    onToggleAutoScroll = { controller.setIsAutoScrollEnabled(it) },
    sessionTopicState = controller.sessionTopicState.collectAsState().value,
    onShowActions = { actions -> controller.registerChunkActions(actions) },
    onDisposeActions = { actions -> controller.unregisterChunkActions(actions) },
    onUserMessageAction = {
      when (it) {
        is UserMessageAction.Delete -> controller.deleteConversation(it.conversationId)
        is UserMessageAction.Edit ->
          controller.editAndResendQuery(
            conversationId = it.conversationId,
            newText = it.newText,
            modelProvider = activeModelProvider,
          )
        is UserMessageAction.Regenerate ->
          controller.editAndResendQuery(
            conversationId = it.conversationId,
            newText = null,
            modelProvider = activeModelProvider,
          )
      }
    },
    onRemoveFromQueue = { controller.removeFromQueue(message = it) },
    onSendFromQueue = { controller.sendFromQueue(message = it)},
  )
}

/**
 * Stateless overload that takes every value and callback directly, so it can be driven without a
 * controller. The five chunk, message and queue callbacks default to no-op lambdas, but their
 * nullable types also let a caller pass null explicitly. Only the Content branch below reads most
 * of these parameters; the loading branch uses only the modifier.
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
  productBrandingProvider: ChatBrandingProvider,
  appSettings: StudioBotAppSettings,
  queryState: CancellableQueryState,
  isPlanExpanded: Boolean,
  onPlanExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
  responseMode: ResponseMode,
  geminiApiKeyService: GeminiApiKeyService,
  isAutoScroll: Boolean,
  onToggleAutoScroll: (Boolean) -> Unit,
  sessionTopicState: SessionTopicState,
  onShowActions: ((List<ChunkAction>) -> Unit)? ={},
  onDisposeActions: ((List<ChunkAction>) -> Unit)? ={},
  onUserMessageAction: ((UserMessageAction) -> Unit)? = {},
  onRemoveFromQueue: ((QueuedMessage) -> Unit)? = {},
  onSendFromQueue: ((QueuedMessage) -> Unit)? = {}
) {
  // Any timeline state other than Content falls into the else branch and shows the
  // LoadingIndicator. The two branches apply different test tags to the same caller-supplied
  // modifier, so tests can tell which view is on screen. For example, a Content state yields a
  // root tagged chat.timeline.content.root, and every other state yields one tagged
  // chat.timeline.loading.
  return when (timelineState) {
    is TimelineState.Content ->
        TimelineContent(
          navDestination = navDestination,
          timelineState = timelineState,
          queryBoxController = queryBoxController,
          contextDrawerState = contextDrawerState,
          agentChangesDrawerState = agentChangesDrawerState,
          projectProvider = projectProvider,
          copyPasteManager = copyPasteManager,
          deprecationPolicy = deprecationPolicy,
          studioBotFlags = studioBotFlags,
          appSettings = appSettings,
          modelIssue = modelIssue,
          deprecationBannerState = deprecationBannerState,
          dismissDeprecated = dismissDeprecated,
          onSubmitClick = onSubmitClick,
          onAttachClick = onAttachClick,
          onAppearanceAnimationComplete = onAppearanceAnimationComplete,
          userInfo = userInfo,
          productBrandingProvider = productBrandingProvider,
          queryState = queryState,
          isPlanExpanded = isPlanExpanded,
          onPlanExpandedChange = onPlanExpandedChange,
          onCancelPlan = onCancelPlan,
          responseMode = responseMode,
          geminiApiKeyService = geminiApiKeyService,
          isAutoScroll = isAutoScroll,
          onToggleAutoScroll = onToggleAutoScroll,
          sessionTopicState = sessionTopicState,
          modifier = modifier.testTag("chat.timeline.content.root"),
          onShowActions = onShowActions,
          onDisposeActions = onDisposeActions,
          onUserMessageAction = onUserMessageAction,
          onRemoveFromQueue = onRemoveFromQueue,
          onSendFromQueue = onSendFromQueue,
        )

      else ->
        LoadingIndicator(modifier = modifier.testTag("chat.timeline.loading"))
    }
}
