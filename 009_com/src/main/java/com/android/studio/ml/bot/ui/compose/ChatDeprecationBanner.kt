/*
 * Shows the chat bot's deprecation notice as a banner, either alone and centered in an otherwise
 * empty panel or placed wherever a caller puts it through a modifier. ChatUnsupported and
 * ChatDeprecationBanner both end in the private DeprecationBanner, after ChatDeprecationBanner
 * picks warning or error styling from the policy's status. The banner takes its header,
 * description and whether to offer an update link from the DeprecationPolicy. The first display
 * and every user action go through logEvent, which reports a DeprecationShown event to
 * MetricsReporter.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.BannerPanel
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Deprecation
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.DeprecationPolicy.DeprecationStatus
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

import icons.SmlIconsCompose

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

@Composable
internal fun ChatUnsupported(deprecationPolicy: DeprecationPolicy, project: Project) {
  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The two weight(1f) spacers split the leftover height equally, so the banner sits vertically
    // centered; without them Arrangement.Top would pin it to the top.
    Spacer(Modifier.weight(1f))

    // This full-panel use always shows the header and passes no onDismiss, so the banner here has
    // no dismiss button.
    ChatDeprecationBanner(
      deprecationPolicy = deprecationPolicy,
      project = project,
      modifier = Modifier.fillMaxWidth(0.8f).align(Alignment.CenterHorizontally),
      showHeader = true,
    )

    Spacer(Modifier.weight(1f))
  }
}

@Composable
internal fun ChatDeprecationBanner(
  deprecationPolicy: DeprecationPolicy,
  project: Project,
  modifier: Modifier = Modifier,
  onDismiss: (() -> Unit)? = null,
  showHeader: Boolean = false,
) {
  // Only DEPRECATED gets warning colors and keeps the caller's onDismiss; every other status falls
  // to the error branch.
  if (deprecationPolicy.status == DeprecationStatus.DEPRECATED) {
    DeprecationBanner(
      modifier = modifier,
      project = project,
      foreground = BannerPanel.Warning.foreground,
      border = BannerPanel.Warning.border,
      background = BannerPanel.Warning.background,
      icon = SmlIconsCompose.Warning,
      showHeader = showHeader,
      onDismiss = onDismiss,
      deprecationPolicy = deprecationPolicy,
    )
  } else {
    // The error branch passes null even when the caller supplied onDismiss, so an error banner
    // never shows a dismiss button.
    DeprecationBanner(
      modifier = modifier,
      project = project,
      foreground = BannerPanel.Error.foreground,
      border = BannerPanel.Error.border,
      background = BannerPanel.Error.background,
      icon = SmlIconsCompose.Error,
      showHeader = showHeader,
      onDismiss = null,
      deprecationPolicy = deprecationPolicy,
    )
  }
}

@Composable
private fun DeprecationBanner(
  project: Project,
  modifier: Modifier,
  foreground: Color,
  border: Color,
  background: Color,
  icon: IntelliJIconKey,
  showHeader: Boolean,
  onDismiss: (() -> Unit)?,
  deprecationPolicy: DeprecationPolicy,
) {
  // The test tag and padding come after the caller's modifier, so the caller sets the box's size
  // and placement while the padding lies inside that size.
  RoundedCornerBox(
    modifier =
      modifier
        .testTag("chat.onboarding.banner")
        .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 6.dp),
    foreground = foreground,
    border = border,
    cornerSize = Deprecation.Banner.cornerSize,
    background = background,
    content = {
      Row(
        Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
      ) {
        Icon(icon, contentDescription = null)
        // weight(1f) gives the text column all the width left after the icon and the optional
        // dismiss button, which keeps the button at the row's end.
        Column(
          Modifier.weight(1f),
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          if (showHeader) {
            Text(deprecationPolicy.header, fontWeight = FontWeight.Bold)
          }
          Text(deprecationPolicy.description)
          Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // The update link appears only when the policy asks for it; a click logs first, then
            // opens the IDE settings dialog at the page named "Updates".
            if (deprecationPolicy.showUpdateAction) {
              Link(
                text = "Update Android Studio",
                onClick = {
                  logEvent(deprecationPolicy.status, updateClicked = true)
                  ShowSettingsUtil.getInstance().showSettingsDialog(project, "Updates")
                },
              )
            }
            Link(
              text = "More info",
              onClick = { logEvent(deprecationPolicy.status, moreInfoClicked = true) },
            )
          }
        }

        if (onDismiss != null) {
          // The caller's onDismiss runs before the event is logged, so if that callback throws, no
          // dismissal event is recorded.
          IconActionButton(
            key = SmlIconsCompose.Dismiss,
            contentDescription = SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
            onClick = {
              onDismiss()
              logEvent(deprecationPolicy.status, deliveryDismissed = true)
            },
          )
        }
      }
    },
  )

  // An event with userNotified is logged once when the banner enters the composition, and again
  // only if the status changes, not on every recomposition.
  LaunchedEffect(deprecationPolicy.status) {
    logEvent(deprecationPolicy.status, userNotified = true)
  }
}

/**
 * Each call in this file sets exactly one flag and leaves the rest null, so each reported event
 * records a single action; the delivery type is always BANNER.
 */
private fun logEvent(
  deprecationStatus: DeprecationStatus,
  userNotified: Boolean? = null,
  moreInfoClicked: Boolean? = null,
  updateClicked: Boolean? = null,
  deliveryDismissed: Boolean? = null,
) {
  MetricsReporter.instance.logChatBotEvent(
    ChatBotEvent.DeprecationShown(
      deprecationStatus,
      ChatBotEvent.DeprecationShown.DeliveryType.BANNER,
      userNotified = userNotified,
      moreInfoClicked = moreInfoClicked,
      updateClicked = updateClicked,
      deliveryDismissed = deliveryDismissed,
    )
  )
}
