/*
 * Renders the chat timeline's empty state as a scrollable column. The column holds an optional
 * release-channel chip, a two-line greeting, suggested queries, a dismissible welcome banner and,
 * in agent mode, a bring-your-own-key banner. Every section takes the same
 * TransitionState<Boolean>, so they fade in together from one visibility switch. The two banners
 * are timed to start after the suggestion stagger. EmptyTimeline's only local state is whether the
 * welcome message was dismissed; each banner builds its own transition from the shared state and
 * animates only its alpha.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.BringYourOwnKeyMessage
import com.android.studio.ml.ChatWelcomeInformation
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim

import icons.SmlIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.InformationInlineBanner
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.Typography

@Composable
fun EmptyTimeline(
  userName: String?,
  secondLineGreeting: String,
  sampleQueries: List<String>,
  sampleQueriesEnabled: Boolean,
  welcomeInformation: ChatWelcomeInformation?,
  visibilityState: TransitionState<Boolean>,
  onSendSuggestedQuery: ((String) -> Unit)?,
  responseMode: ResponseMode,
  projectProvider: ProjectProvider,
  bringYourOwnKeyMessage: BringYourOwnKeyMessage?,
  releaseChannel: String?,
  geminiApiKeyService: GeminiApiKeyService,
  studioBotFlags: StudioBotFlags,
  modifier: Modifier = Modifier,
) {
  // The container and the scrim share this scroll state, so the scrim follows the real scroll
  // position.
  val scrollState = rememberScrollState()
  // Kept in remember, so a dismissal lasts only while this composable stays in composition. Only
  // the banner's onDismiss sets it to false.
  var showMessage by remember { mutableStateOf(true) }
  // Start delay in milliseconds for the suggestions, and the base from which both banner delays
  // are computed.
  val baseDelay = 350
  VerticallyScrollableContainer(
    modifier = modifier.testTag("chat.timeline.content.emptyState.root"),
    scrollState = scrollState,
  ) {
    Box(Modifier.fillMaxWidth().verticalScrollScrim(scrollState, JewelTheme.globalColors.panelBackground)) {
      Column(modifier = Modifier.padding(40.dp)) {
        // Both branches push the greeting down. A null channel gives a 40dp gap; otherwise the
        // chip plus 18dp.
        if (releaseChannel == null) {
          Spacer(Modifier.height(40.dp))
        } else {
          // The chip is passed enabled = false, so it only shows the channel name.
          Chip(enabled = false, content = { Text(releaseChannel) })
          Spacer(Modifier.height(18.dp))
        }
        Greeting(
          userName = userName,
          greetingStyle = Typography.customHeader(size = 48.sp),
          secondLineGreeting = secondLineGreeting,
          secondLineGreetingStyle = Typography.customHeader(size = 28.sp),
          visibilityState,
        )
        Spacer(Modifier.height(80.dp))
        SuggestedQueries(
          prompts = sampleQueries,
          visibilityState = visibilityState,
          baseDelay = baseDelay,
          responseMode,
          if (sampleQueriesEnabled && onSendSuggestedQuery != null) { sentQuery -> onSendSuggestedQuery(sentQuery) } else null,
        )
        // Shown only while information exists and the user has not dismissed it.
        if (welcomeInformation != null && showMessage) {
          Spacer(Modifier.height(50.dp))
          InformationMessage(
            welcomeInformation,
            visibilityState,
            delay = baseDelay + SUGGESTION_ANIMATION_DELAY_PER_ITEM * sampleQueries.size + 300,
            onDismiss = { showMessage = false },
          )
        }
        // Requires a message, agent mode and the feature flag. The key state is collected only
        // inside this branch.
        if (bringYourOwnKeyMessage != null && responseMode == ResponseMode.Agent && studioBotFlags.isBringYourOwnKeyEnabled) {
          // Collecting as state recomposes this block when the key flag changes, so saving a key
          // removes the banner.
          val hasGeminiApiKey by geminiApiKeyService.hasGeminiApiKey.collectAsState()
          if (!hasGeminiApiKey) {
            Spacer(Modifier.height(50.dp))
            // Uses the same delay formula as the welcome message, so both banners fade in at the
            // same time.
            BringYourOwnKeyBanner(
              bringYourOwnKeyMessage = bringYourOwnKeyMessage,
              projectProvider = projectProvider,
              visibilityState = visibilityState,
              delay = baseDelay + SUGGESTION_ANIMATION_DELAY_PER_ITEM * sampleQueries.size + 300,
              Modifier.widthIn(max = AGENT_SUGGESTION_BUTTON_SIZE_DP.dp * 2 + StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.samplesGap),
            )
          }
        }
      }
    }
  }
}

/**
 * Fades the welcome banner between alpha 0 (hidden) and 1 (visible) with a 200ms linear tween that
 * starts after delay. The banner keeps no state of its own: the dismiss button only calls
 * onDismiss, and the caller removes it.
 */
@Composable
fun InformationMessage(
  welcomeInformation: ChatWelcomeInformation,
  visibilityState: TransitionState<Boolean>,
  delay: Int,
  onDismiss: () -> Unit,
) {
  val transition = rememberTransition(visibilityState, "informationMessageTransition")
  // The spec does not check direction, so fading out also waits the full delay.
  val alpha by transition.animateFloat(transitionSpec = { tween(200, delay, LinearEasing) }, label = "FloatAnimation") { if (it) 1f else 0f }

  InformationInlineBanner(
    modifier = Modifier.alpha(alpha).testTag(LayoutTags.Timeline.Content.EmptyState.informationMessage.root),
    iconActions = {
      IconActionButton(
        SmlIconsCompose.dismiss,
        contentDescription = SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
        onDismiss,
        iconClass = SmlIconsCompose.dismiss.iconClass,
      )
    },
    content = {
      Markdown(
        welcomeInformation.markdown,
        Modifier.testTag(LayoutTags.Timeline.Content.EmptyState.informationMessage.markdown),
        onUrlClick = welcomeInformation.onUrlClick,
      )
    },
  )
}

/**
 * Fades the bring-your-own-key banner in the same way as InformationMessage. The banner has no
 * dismiss action, and its links go through a handler built from the message and project provider.
 */
@Composable
private fun BringYourOwnKeyBanner(
  bringYourOwnKeyMessage: BringYourOwnKeyMessage,
  projectProvider: ProjectProvider,
  visibilityState: TransitionState<Boolean>,
  delay: Int,
  modifier: Modifier = Modifier,
) {
  val bannerTransition = rememberTransition(visibilityState, "bringYourOwnKeyBannerTransition")
  val alpha by bannerTransition.animateFloat(transitionSpec = { tween(200, delay, LinearEasing) }, label = "FloatAnimation") { if (it) 1f else 0f }

  InformationInlineBanner(
    modifier = modifier.alpha(alpha).testTag(LayoutTags.Timeline.Content.EmptyState.bringYourOwnKeyBanner.root),
    content = {
      val onUrlClick = remember(bringYourOwnKeyMessage, projectProvider) {
        // Keyed on both inputs, so the URL handler is rebuilt only when the message or project
        // provider changes, not on every alpha frame.
        bringYourOwnKeyUrlHandler(bringYourOwnKeyMessage, projectProvider)
      }
      Markdown(
        markdownText = bringYourOwnKeyMessage.markdown,
        Modifier.testTag(LayoutTags.Timeline.Content.EmptyState.bringYourOwnKeyBanner.markdown),
        onUrlClick = onUrlClick,
      )
    },
  )
}
