/*
 * Lays out the chat timeline as one column: licensing and session-topic banners at the top, the
 * message history taking the leftover height, then the deprecation, privacy-notice and query-state
 * banners, a gap, and the query box above a bottom line with the tier badge and legal disclaimer.
 * One MutableTransitionState, created on first composition, drives two things: it is handed to the
 * history as its visibility state, and it also drives the query box's slide-up and fade-in. When
 * that state settles visible and the content asked for an appearance animation, the caller is
 * notified. Suggested queries from the history go through the QueryBoxController, so they follow
 * the same submit path as typed text. The helper composables choose between a tier-badge row and a
 * centred disclaimer, render the branding markdown, and wrap the session topic label in a tooltip.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.CompositionLocalProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.LocalUserMessageAction
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ChatDeprecationBanner
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.DefaultBanner
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.tools.adtui.compose.InfoMarkdown
import com.intellij.openapi.ide.CopyPasteManager

import icons.SmlIconsCompose

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import org.jetbrains.jewel.bridge.small
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.copyWithSize
import org.jetbrains.jewel.ui.icon.IconKey

@Composable
internal fun TimelineContent(
  timeline: NavDestination.Timeline,
  content: TimelineState.Content,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  deprecationPolicy: DeprecationPolicy,
  studioBotFlags: StudioBotFlags,
  appSettings: StudioBotAppSettings,
  modelIssue: ModelIssue,
  deprecationBannerState: DeprecationBannerState,
  dismissDeprecated: () -> Unit,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  onAppearanceAnimationComplete: () -> Unit,
  userInfo: GeminiUserInfo?,
  productBrandingProvider: ChatBrandingProvider,
  queryState: CancellableQueryState,
  isPlanExpanded: Boolean,
  onPlanExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
  responseMode: ResponseMode,
  geminiApiKeyService: GeminiApiKeyService,
  isAutoScroll: Boolean,
  onToggleAutoScroll: (Boolean) -> Unit,
  sessionTopicState: SessionTopicState,
  modifier: Modifier = Modifier,
  onShowActions: (List<ChunkAction>) -> Unit = {},
  onDisposeActions: (List<ChunkAction>) -> Unit = {},
  onUserMessageAction: (UserMessageAction) -> Unit = {},
  onRemoveFromQueue: (QueuedMessage) -> Unit = {},
  onSendFromQueue: (QueuedMessage) -> Unit = {},
) {
  // The initial state is the inverse of animateAppearance. With no animation requested, the state
  // starts at true and nothing transitions. Otherwise it starts at false, and setting targetState
  // to true runs the false-to-true animation. The remember has no key, so a later content object
  // does not restart the animation.
  val timelineVisibility = remember {
    MutableTransitionState(!content.animateAppearance)
  }.apply { targetState = true }
  // Notify when the whole composable animation is done.
  LaunchedEffect(timelineVisibility.currentState, content, onAppearanceAnimationComplete) {
    // Both conditions are needed. When animateAppearance is false, the state starts true but the
    // callback never fires. Because content and the callback are keys, passing a new content
    // object reruns this check.
    if (timelineVisibility.currentState && content.animateAppearance) {
      onAppearanceAnimationComplete()
    }
  }

  // Remembered so the query box keeps the same FocusRequester across recompositions.
  val focusRequester = remember { FocusRequester() }
  val historyState = content.historyState
  // Stays null when onSubmitClick is null, so the history gets no suggested-query handler at all.
  // The remember keys keep the lambda identity stable until the controller or callback changes.
  // The query text is set before the callback runs so that submit reads the suggested text, not
  // whatever was typed.
  val submitQuery = onSubmitClick?.let {
    remember(queryBoxController, onSubmitClick) {
      { query: String ->
        queryBoxController.setQuery(query)
        it()
      }
    }
  }

  Column(modifier.widthIn(min = 300.dp).testTag("chat.timeline.content.root")) {
    // Only a LicensingIssue is shown here at the top. A PrivacyNotice is shown below the history,
    // and any other issue kind shows neither banner.
    if (modelIssue is ModelIssue.LicensingIssue) LicensingIssueBanner(modelIssue)
    if (sessionTopicState is SessionTopicState.Shown) {
      SessionTopicBanner(sessionTopicState, modifier = Modifier.fillMaxWidth())
    }
    // weight(1f) gives the history all height left after the banners and query box, which pins the
    // query box to the bottom.
    // The questions' edit buttons hand their new text on through the composition.
    CompositionLocalProvider(LocalUserMessageAction provides onUserMessageAction) {
    // Delete clicks are wrapped as UserMessageAction.Delete and sent to the same
    // onUserMessageAction that the composition local provides, so every user-message action
    // reaches the caller through one callback.
    TimelineHistory(
      historyState = historyState,
      visibilityState = timelineVisibility,
      projectProvider = projectProvider,
      copyPasteManager = copyPasteManager,
      studioBotFlags = studioBotFlags,
      deprecationPolicy = deprecationPolicy,
      onSendSuggestedQuery = submitQuery,
      responseMode = responseMode,
      geminiApiKeyService = geminiApiKeyService,
      productBrandingProvider = productBrandingProvider,
      isAutoScroll = isAutoScroll,
      onToggleAutoScroll = onToggleAutoScroll,
      modifier = Modifier.fillMaxWidth().weight(1f),
      onShowActions = onShowActions,
      onDisposeActions = onDisposeActions,
      onDeleteClick = { onUserMessageAction(UserMessageAction.Delete(it)) },
    )
    }
    // Shown when the state is Shown and either cannot be dismissed or has not been dismissed yet.
    // Reading dismissed.value subscribes this composable to that state, so dismissing recomposes
    // the column and the banner disappears.
    if (deprecationBannerState is DeprecationBannerState.Shown &&
      (deprecationBannerState !is DeprecationBannerState.Shown.Dismissible ||
        !deprecationBannerState.dismissed.value)
    ) {
      ChatDeprecationBanner(
        deprecationPolicy = deprecationBannerState.deprecationPolicy,
        project = projectProvider.project,
        onDismiss = dismissDeprecated,
      )
    }
    // The notice's text, actions, URL and dismiss handlers come from the issue. The colours,
    // sizes, padding and test tags are filled in by fillInPrivacyNoticeParams below.
    if (modelIssue is ModelIssue.PrivacyNotice) {
      val bannerParams = fillInPrivacyNoticeParams(modelIssue)
      PrivacyNoticeBanner(bannerParams)
    }
    // The flag check receives whether the mode is Agent, so the same flags can show the
    // query-state banner in one response mode and hide it in the other.
    if (studioBotFlags.isQueryStateInTimelineEnabled(responseMode == ResponseMode.Agent)) {
      QueryStateBanner(
        queryState = queryState,
        expanded = isPlanExpanded,
        onExpandedChange = onPlanExpandedChange,
        onCancelPlan = onCancelPlan,
        modifier = Modifier.padding(StudioBotComposeUi.Timeline.QueryStateBanner.outerPadding)
      )
    }
    // Fixed gap between the history and banners above and the animated query box below.
    Spacer(modifier = Modifier.height(StudioBotComposeUi.Timeline.historyQueryBoxGapHeight))
    // Animate query box on start.
    val queryBoxTransition = rememberTransition(timelineVisibility)
    // While the state is false, the box sits 50.dp lower and at alpha 0. Both values use default
    // tweens driven by the same transition, so the box slides up to 0.dp while fading in to 1f at
    // the same pace.
    val queryBoxOffsetY by queryBoxTransition.animateDp(
      transitionSpec = { tween() },
      label = "DpAnimation"
    ) {
      if (it) 0.dp else 50.dp
    }
    val queryBoxAlpha by queryBoxTransition.animateFloat(
      transitionSpec = { tween() },
      label = "FloatAnimation"
    ) {
      if (it) 1f else 0f
    }
    LaunchedEffect(queryBoxTransition.isRunning) {
      if (queryBoxTransition.isRunning) return@LaunchedEffect
    }
    // The offset and alpha are applied to this whole column, so the bottom tier and disclaimer
    // line animates together with the query box.
    Column(modifier = Modifier.offset(y = queryBoxOffsetY).alpha(queryBoxAlpha)) {
      // isBusyReceiving is true for every query state except Idle, covering any in-progress or
      // cancellable state.
      QueryBox(
        timeline = timeline,
        queryBoxController = queryBoxController,
        contextDrawerState = contextDrawerState,
        agentChangesDrawerState = agentChangesDrawerState,
        responseMode = responseMode,
        focusRequester = focusRequester,
        onSubmitClick = onSubmitClick,
        onAttachClick = onAttachClick,
        queryState = queryState,
        projectProvider = projectProvider,
        modifier = Modifier
          .fillMaxWidth()
          .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
        isBusyReceiving = queryState !is CancellableQueryState.Idle,
        productBrandingProvider = productBrandingProvider,
      )
      BottomTimelineBanner(
        studioBotFlags = studioBotFlags,
        userInfo = userInfo,
        productBrandingProvider = productBrandingProvider
      )
    }
  }
}

/**
 * The dismiss callback and action map are taken straight from the issue. The description is
 * rendered as Markdown under its own test tag so it can be found apart from the banner root.
 */
@Composable
private fun LicensingIssueBanner(modelIssue: ModelIssue.LicensingIssue) {
  DefaultBanner(
    iconKey = SmlIconsCompose.warning,
    testTag = LayoutTags.Timeline.Content.topBanner,
    onDismiss = modelIssue.onDismiss,
    actions = modelIssue.actionsMap,
    content = {
      Markdown(
        modelIssue.description,
        Modifier.testTag(LayoutTags.Timeline.Content.topBanner.markdown)
      )
    })
}

/**
 * Builds the privacy banner's parameters from warning-panel styling plus the issue's own text,
 * actions and handlers. The same bundle string is used both as the icon content description and as
 * the dismiss button text.
 */
@Composable
private fun fillInPrivacyNoticeParams(modelIssue: ModelIssue.PrivacyNotice): PrivacyNoticeBannerParams {
  return PrivacyNoticeBannerParams(
    text = modelIssue.text,
    fillColor = StudioBotComposeUi.BannerPanel.Warning.background,
    borderColor = StudioBotComposeUi.BannerPanel.Warning.border,
    borderWidth = StudioBotComposeUi.BannerPanel.borderWidth,
    cornerSize = StudioBotComposeUi.BannerPanel.cornerSize,
    modifier = LayoutTags.Timeline.Content.bottomBanner.root,
    icon = SmlIconsCompose.dismiss,
    iconClass = IconKey::class.java,
    iconContentDescription = SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
    markdownModifier = LayoutTags.Timeline.Content.bottomBanner.markdown,
    actionsMap = modelIssue.actionsMap,
    onUrlClick = modelIssue.onUrlClick,
    onDismissHandler = modelIssue.onDismissHandler,
    privacyPadding = StudioBotComposeUi.Timeline.FreeTierPrivacyPolicyBanner.padding,
    iconDpSize = LayoutTags.Timeline.Content.Banner(SmlIconsCompose.warning.toString()).icon,
    dismissButtonIcon = SmlIconsCompose.dismiss,
    dismissButtonText = SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
    titleTextGap = StudioBotComposeUi.BannerPanel.titleTextGap,
  )
}

/**
 * The tier text is computed only when userInfo is present. A null userInfo, or a provider that
 * returns null text, falls through to the centred disclaimer. That fallback fills the width and
 * adds 16.dp of horizontal padding on top of the notice padding.
 */
@Composable
fun BottomTimelineBanner(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo?, productBrandingProvider: ProductBrandingProvider, modifier: Modifier = Modifier) {
  val tierBannerText = userInfo?.let { productBrandingProvider.bottomTimelineTierBannerText(studioBotFlags, it) }
  if (tierBannerText != null) {
    Row(
      modifier = modifier.padding(StudioBotComposeUi.Timeline.ExperimentalNotice.padding),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The tooltip text is looked up only after the tier text exists, so in this branch userInfo
      // is always non-null.
      val tierTooltip = userInfo?.let { productBrandingProvider.tierTooltip(studioBotFlags, it) }
      // The badge is wrapped in a tooltip only when the provider supplies one. The userInfo null
      // test lets TierBadgeTooltip receive it as non-null; it cannot actually be null in this
      // branch.
      if (tierTooltip == null || userInfo == null) TierBadge(tierBannerText) else TierBadgeTooltip(userInfo, tierTooltip) { TierBadge(tierBannerText) }
      // The weighted spacer takes the free width, pushing the badge to the start and the
      // end-aligned disclaimer to the far edge.
      Spacer(Modifier.weight(1.0f))
      LegalDisclaimer(
        textAlign = TextAlign.End,
        modifier = Modifier.padding(start = 16.dp),
        productBrandingProvider = productBrandingProvider
      )
    }
  } else {
    Box(
      modifier = modifier
        .fillMaxWidth()
        .padding(StudioBotComposeUi.Timeline.ExperimentalNotice.padding)
        .padding(horizontal = 16.dp)
    ) {
      LegalDisclaimer(
        textAlign = TextAlign.Center,
        modifier = Modifier.align(Alignment.Center),
        productBrandingProvider = productBrandingProvider
      )
    }
  }
}

/**
 * Renders the provider's experimental-notice markdown in the small typography with the given
 * alignment. Inline editor-styled text is resized to the same font size so it matches the
 * surrounding text. Link clicks default to defaultOnUrlClick, and markdown rendering defaults to
 * Dispatchers.Default.
 */
@Composable
fun LegalDisclaimer(
  textAlign: TextAlign,
  modifier: Modifier = Modifier,
  productBrandingProvider: ProductBrandingProvider,
  onUrlClick: (String) -> Unit = ::defaultOnUrlClick,
  renderingDispatcher: CoroutineDispatcher = Dispatchers.Default,
  ) {
  val defaultTextStyle = Typography.small()
  val textStyle = defaultTextStyle.copy(textAlign = textAlign)
  InfoMarkdown(
    text = productBrandingProvider.experimentalNoticeMarkdown,
    modifier = modifier.testTag("chat.timeline.content.legalDisclaimer"),
    textStyle = textStyle,
    textEditorTextStyle =
    JewelTheme.editorTextStyle.copyWithSize(
      fontSize = defaultTextStyle.fontSize,
      textAlign = textAlign
    ),
    onUrlClick = onUrlClick,
    renderingDispatcher = renderingDispatcher
  )
}

/**
 * Shows the session topic in a tooltip.
 */
@Composable
private fun SessionTopicBanner(
  topicToShow: SessionTopicState.Shown,
  modifier: Modifier = Modifier,
) {
  // The caller's modifier (fillMaxWidth here) sizes the box, and the tooltip anchor is centred
  // inside it.
  Box(
    modifier = modifier
      .testTag("chat.timeline.content.history.topicLabel")
  ) {
    // Remembered so the placement object is not rebuilt on each recomposition; it places the
    // tooltip 8.dp below the label's bounds.
    val tooltipPlacement = remember {
      TooltipPlacement.ComponentRect(offset = DpOffset(0.dp, 8.dp))
    }

    Tooltip(
      tooltip = { sessionTopicTooltipText(topicToShow) },
      modifier = Modifier.align(Alignment.Center),
      tooltipPlacement = tooltipPlacement,
    ) {
      // The label body is given no click handler; the topic text itself comes from the same state
      // that feeds the tooltip.
      sessionTopicTooltipBody(
        state = topicToShow,
        onClick = null,
      )
    }
  }
}
