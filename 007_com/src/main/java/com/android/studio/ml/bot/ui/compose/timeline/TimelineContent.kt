/*
 * Lays out the chat timeline as one column: optional status banners on top, the query history
 * taking all spare height, more banners, then the prompt box with a tier and legal notice beneath
 * it. One MutableTransitionState drives the appearance animation. The history receives that state,
 * the query box slides up and fades in from it, and the caller is told once it settles as visible.
 * Callbacks, flags and services are mostly forwarded to TimelineHistory, QueryBox and the banner
 * composables. The model issue, response mode, deprecation policy and flags decide which banners
 * appear.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.ui.compose.ChatDeprecationBanner
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.DefaultBanner
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.tools.adtui.compose.InfoMarkdown
import com.intellij.openapi.ide.CopyPasteManager
import icons.SmlIconsCompose
import org.jetbrains.jewel.bridge.small
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.InformationInlineBanner
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.copyWithSize

@Composable
fun TimelineContent(
  content: TimelineState.Content,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  deprecationPolicy: DeprecationPolicy,
  studioBotFlags: StudioBotFlags,
  modelIssue: ModelIssue,
  deprecatedBannerState: DeprecatedBannerState,
  dismissDeprecated: () -> Unit,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  onAppearanceAnimationComplete: () -> Unit,
  userInfo: GeminiUserInfo?,
  productBrandingProvider: ProductBrandingProvider,
  queryState: CancellableQueryState,
  responseMode: ResponseMode,
  geminiApiKeyService: GeminiApiKeyService,
  isAutoScroll: Boolean,
  onToggleAutoScroll: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  onShowActions: (List<ChunkAction>) -> Unit = { _ -> Unit },
  onDisposeActions: (List<ChunkAction>) -> Unit = { _ -> Unit },
  onDeleteClick: ((String) -> Unit) = { },
) {
  // Starts hidden only when the content asks to animate; otherwise it starts already visible, so
  // nothing animates. Because remember keeps this instance across recompositions, setting the
  // target to true on every pass starts the animation at most once.
  val timelineVisibility = remember { MutableTransitionState(!content.animateAppearance) }
  timelineVisibility.targetState = true

  // Keyed on currentState, so it reruns when the transition settles. With animateAppearance true
  // the state goes from false to true and the callback fires then; with it false the callback is
  // never called. A new content or callback while visible reruns the effect and calls it again if
  // that content still asks to animate.
  LaunchedEffect(timelineVisibility.currentState, content, onAppearanceAnimationComplete) {
    if (timelineVisibility.currentState && content.animateAppearance) {
      onAppearanceAnimationComplete()
    }
  }

  Column(modifier.widthIn(min = 300.dp).testTag("chat.timeline.content.root")) {
    // Potential licensing issue
    if (modelIssue is ModelIssue.LicensingIssue) {
      LicensingIssueBanner(modelIssue)
    }

    // Agent mode preview banner
    if (responseMode == ResponseMode.Agent) {
      AgentModePreviewBanner()
    }

    // Query history
    val historyState = content.historyState
    // Weight 1f gives the history whatever height the banners and query box leave, so it shrinks
    // instead of pushing them out. onSummarizeClick is null when there is no submit callback.
    // Otherwise it is a remembered lambda, rebuilt only when the controller or submit changes,
    // that puts the query into the box and then submits.
    TimelineHistory(
      historyState = historyState,
      timelineVisibility = timelineVisibility,
      projectProvider = projectProvider,
      copyPasteManager = copyPasteManager,
      studioBotFlags = studioBotFlags,
      deprecationPolicy = deprecationPolicy,
      onSummarizeClick = onSubmitClick?.let { submit ->
        remember(queryBoxController, submit) {
          { query: String ->
            queryBoxController.setQuery(query)
            // The submit callback receives no query, so the text is placed in the controller
            // before it runs.
            submit()
          }
        }
      },
      responseMode = responseMode,
      geminiApiKeyService = geminiApiKeyService,
      productBrandingProvider = productBrandingProvider,
      isAutoScroll = isAutoScroll,
      onToggleAutoScroll = onToggleAutoScroll,
      modifier = Modifier.fillMaxWidth().weight(1f),
      onShowActions = onShowActions,
      onDisposeActions = onDisposeActions,
      onDeleteClick = onDeleteClick,
    )

    // Shown whenever the policy is UNSUPPORTED, even after dismissal; under other statuses only
    // while a Shown state is not dismissed. For example, UNSUPPORTED with dismissed set to true
    // still shows the banner.
    if (deprecationPolicy.status == DeprecationPolicy.DeprecationStatus.UNSUPPORTED || (deprecatedBannerState is DeprecatedBannerState.Shown && !deprecatedBannerState.dismissed.value)) {
      ChatDeprecationBanner(deprecationPolicy, projectProvider.getProject(), onDismiss = dismissDeprecated)
    }

    // Potential PrivacyNotice issue
    if (modelIssue is ModelIssue.PrivacyNotice) {
      PrivacyNoticeBanner(modelIssue)
    }

    // The flag is asked with whether the mode is Agent, so the query state banner can differ
    // between Agent and other modes.
    if (studioBotFlags.isQueryStateInTimelineEnabled(responseMode == ResponseMode.Agent)) {
      QueryStateBanner(
        queryState = queryState,
        modifier = Modifier
          .padding(StudioBotComposeUi.Timeline.QueryStateBanner.outerPadding),
      )
    }

    Spacer(Modifier.height(StudioBotComposeUi.Timeline.historyQueryBoxGapHeight))

    // Reads the same visibility state as the history. When animating from false, the box starts 50
    // dp lower at alpha 0 and moves to 0 dp at alpha 1. Without animation it is drawn at 0 dp and
    // alpha 1 from the start.
    val queryBoxTransition = rememberTransition(timelineVisibility)
    val queryBoxOffsetY: Dp by
      queryBoxTransition.animateDp { if (it) 0.dp else 50.dp }
    val queryBoxAlpha: Float by
      queryBoxTransition.animateFloat { if (it) 1f else 0f }

    // Focus requester handed to the query box
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(queryBoxTransition.isRunning) {
      if (queryBoxTransition.isRunning) return@LaunchedEffect
    }
    // Offset and alpha cover the query box and bottom banner together, so both move as one. Offset
    // does not change measured size, so the slide leaves the history's height alone. The query box
    // is disabled under UNSUPPORTED, the same status that keeps the deprecation banner up.
    Column(
      Modifier.offset(y = queryBoxOffsetY)
        .alpha(queryBoxAlpha)
    ) {

      // Query box (prompt)
      QueryBox(
        controller = queryBoxController,
        contextDrawerState = contextDrawerState,
        responseMode = responseMode,
        isBusyReceiving = content.isBusyReceiving,
        focusRequester = focusRequester,
        onSubmitClick = onSubmitClick,
        onAttachClick = onAttachClick,
        queryState = queryState,
        projectProvider = projectProvider,
        modifier = Modifier.fillMaxWidth().padding(StudioBotComposeUi.Timeline.QueryBox.padding),
        enabled = deprecationPolicy.status != DeprecationPolicy.DeprecationStatus.UNSUPPORTED
      )

      // Tier banner and legal disclaimer below the query box
      BottomTimelineBanner(
        studioBotFlags = studioBotFlags,
        userInfo = userInfo,
        productBrandingProvider = productBrandingProvider,
      )
    }
  }
}

/**
 * Shows the issue's markdown description beside a warning icon. The issue itself supplies the
 * action buttons and the dismiss handler, so this composable keeps no state.
 */
@Composable
private fun LicensingIssueBanner(modelIssue: ModelIssue.LicensingIssue) {
  DefaultBanner(
    iconKey = SmlIconsCompose.warning,
    bannerTag = LayoutTags.Timeline.Content.topBanner,
    actions = modelIssue.actionsMap,
    onDismiss = modelIssue.onDismiss,
    message = {
      Markdown(
        markdown = modelIssue.description,
        modifier = Modifier.testTag(LayoutTags.Timeline.Content.topBanner.markdown),
      )
    },
  )
}

/**
 * Shows the privacy text inline, with links inside the markdown routed to the issue's onUrlClick.
 * Below it comes one Link per actionsMap entry in the map's iteration order, plus a dismiss icon
 * button wired to onDismissHandler.
 */
@Composable
private fun PrivacyNoticeBanner(modelIssue: ModelIssue.PrivacyNotice) {
  InformationInlineBanner(
    displayText = {
      Markdown(
        markdown = modelIssue.text,
        modifier = Modifier.testTag(LayoutTags.Timeline.Content.bottomBanner.markdown),
        onUrlClick = modelIssue.onUrlClick,
      )
    },
    modifier = Modifier
      .fillMaxWidth()
      .padding(StudioBotComposeUi.Timeline.FreeTierPrivacyPolicyBanner.padding)
      .testTag(LayoutTags.Timeline.Content.bottomBanner.root),
    additionalAction = {},
    action = {
      for ((label, action) in modelIssue.actionsMap) {
        Link(label, action)
      }
    },
    moreActions = {
      IconActionButton(
        SmlIconsCompose.dismiss,
        SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
        onClick = modelIssue.onDismissHandler,
        iconClass = SmlIconsCompose.dismiss.iconClass
      )
    }
  )
}

/**
 * Puts the tier banner and the legal disclaimer side by side when there is tier text; otherwise it
 * shows the disclaimer alone, centred.
 */
@Composable
fun BottomTimelineBanner(
  studioBotFlags: StudioBotFlags,
  userInfo: GeminiUserInfo?,
  productBrandingProvider: ProductBrandingProvider,
  modifier: Modifier = Modifier,
) {
  // Null both when userInfo is null and when the provider gives no text for this user; either case
  // takes the centred layout.
  val tierBannerText =
    userInfo?.let { productBrandingProvider.bottomTimelineTierBannerText(studioBotFlags, it) }

  if (tierBannerText != null) {
    Row(
      modifier.padding(StudioBotComposeUi.Timeline.ExperimentalNotice.padding),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      TierBanner(tierBannerText)
      // The weighted spacer takes the free width and pushes the disclaimer to the right edge; its
      // end alignment keeps wrapped lines flush right.
      Spacer(Modifier.weight(1f))
      LegalDisclaimer(textAlign = TextAlign.End, modifier = Modifier.padding(start = 16.dp))
    }
  } else {
    Box(
      modifier.fillMaxWidth()
        .padding(StudioBotComposeUi.Timeline.ExperimentalNotice.padding)
        .padding(horizontal = 16.dp)
    ) {
      LegalDisclaimer(TextAlign.Center, Modifier.align(Alignment.Center))
    }
  }
}

@Composable
fun LegalDisclaimer(textAlign: TextAlign, modifier: Modifier = Modifier, onUrlClick: (String) -> Unit = {}) {
  val textStyle =
    Typography.small().copy(textAlign = textAlign)
  // Inline code uses the editor font resized to the small body size, so code spans match the
  // surrounding text. The markdown comes from the companion's getInstance, not from a provider
  // parameter. Link clicks do nothing unless onUrlClick is given.
  InfoMarkdown(
    markdown = ProductBrandingProvider.Companion.getInstance().getExperimentalNoticeMarkdown(),
    style = textStyle,
    codeStyle = JewelTheme.editorTextStyle.copyWithSize(fontSize = textStyle.fontSize, textAlign = textAlign),
    modifier = modifier.testTag("chat.timeline.content.legalDisclaimer"),
    onUrlClick = onUrlClick
  )
}
