package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.StatefulIconActionButton
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.localStudioBotFlags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerHeaderRow
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsButton
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsDialogController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPicker
import com.intellij.openapi.components.service

import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// The actions row under the query box, with its attach, context, model, agent, history, stop and submit controls.
@Composable
private fun ActionsRow(
  timeline: NavDestination.Timeline,
  attachmentCount: Int,
  geminiContextDisabled: Boolean,
  contextDrawerCollapsed: Boolean,
  onCollapseContextDrawerClick: () -> Unit,
  showAttachmentsUi: Boolean,
  onAttachClick: (() -> Unit)?,
  hasQueryHistory: Boolean,
  onHistoryClick: () -> Unit,
  onSubmitClick: () -> Unit,
  onStopClick: (() -> Unit)?,
  enabled: Boolean,
  metricsReporter: MetricsReporter,
  responseMode: ResponseMode,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier.testTag("chat.timeline.content.queryBox.actionsBar.root"),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Anchors the tooltip's bottom-centre to the button's top-centre, then shifts it up 40dp so it
    // appears above the button. Every button in this row shares it.
    val aboveComponentTooltipPlacement = TooltipPlacement.ComponentRect(
        Alignment.TopCenter, Alignment.BottomCenter, DpOffset(0.dp, -40.dp))

    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      if (showAttachmentsUi) {
        // A null onAttachClick leaves onClick null, which disables the button below. Otherwise the
        // metric is reported before the caller's action runs.
        val onClick = onAttachClick?.let {
          // Keyed on both captured values so the wrapper is rebuilt whenever the handler or the
          // reporter changes.
          remember(onAttachClick, metricsReporter) {
            {
              metricsReporter.reportAttachClicked()
              onAttachClick()
            }
          }
        }
        // The button is enabled only when a handler exists and the row is enabled. The empty
        // fallback lambda only satisfies the non-null parameter.
        StatefulIconActionButton(
            icon = SmlIconsCompose.AttachImage,
            text = SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25),
            onClick = onClick ?: {},
            modifier = Modifier
              .testTag("chat.timeline.content.queryBox.actionsBar.attachFileButton")
              .pointerHoverIcon(PointerIcon.Default),
            enabled = onClick != null && enabled,
            tooltipPlacement = aboveComponentTooltipPlacement
        )
        Spacer(Modifier.width(5.dp))
      }
      if (StudioBot.flags.isContextAttachmentEnabled) {
        ContextDrawerHeaderRow(
            attachmentCount = attachmentCount,
            geminiContextDisabled = geminiContextDisabled,
            contextDrawerCollapsed = contextDrawerCollapsed,
            onClick = onCollapseContextDrawerClick
        )
        Spacer(Modifier.width(5.dp))
      }
    }

    // Takes all leftover width, so the left group stays at the start and the right group is pushed
    // to the end.
    Spacer(modifier = Modifier.weight(1f))

    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Inside the right group, the picker's weight lets it absorb that group's spare width while
      // its content hugs the end.
      if (StudioBot.flags.areExternalModelsEnabled() || StudioBot.flags.isGCAModelPickerEnabled) {
        ModelPicker(
            timeline = timeline,
            projectProvider = projectProvider,
            modifier = Modifier.wrapContentWidth(Alignment.End).weight(1f)
        )
        Spacer(Modifier.width(5.dp))
      }
      if (responseMode == ResponseMode.Agent) {
        // No keys, so the controller is created once and then reused, along with the service it
        // was given, for as long as this call stays in the composition.
        AgentOptionsButton(remember { AgentOptionsDialogController(service<AgentSettingsService>()) })
      }
      if (!localStudioBotFlags.current.isMultiSessionChatEnabled) {
        // The gap comes before the history button so that no extra gap is left when the button is
        // hidden.
        Spacer(Modifier.width(5.dp))
        StatefulIconActionButton(
          icon = AllIconsKeys.Vcs.History,
          text = SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"),
          onClick = onHistoryClick,
          enabled = hasQueryHistory && enabled,
          tooltipPlacement = aboveComponentTooltipPlacement,
          modifier = Modifier
            .testTag("chat.timeline.content.queryBox.actionsBar.historyButton")
            .pointerHoverIcon(PointerIcon.Default)
        )
      }

      Spacer(Modifier.width((8.dp)))

      // A non-null stop handler replaces submit with stop, so the two buttons never appear
      // together.
      if (onStopClick != null) {
        // The hotkey is appended after a space and drawn in the theme's info text colour.
        val stopButtonText = buildAnnotatedString {
          append(SmlBundle.message("sml.studiobot.timeline.query.stopQuery"))
          append(" ")
          withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) {
            append(stopHotkeyText)
          }
        }
        Tooltip(
          tooltipPlacement = aboveComponentTooltipPlacement,
          tooltip = {
            StopTooltipText(stopButtonText)
          }
        ) {
          StopButtonContent(onStopClick)
        }
      }
      else {
        val submitButtonText = buildAnnotatedString {
          append(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text"))
          append(" ")
          withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) {
            append(submitHotkeyText)
          }
        }
        Tooltip(
          tooltipPlacement = aboveComponentTooltipPlacement,
          tooltip = {
            SubmitTooltipText(submitButtonText)
          }
        ) {
          SubmitButtonContent(onSubmitClick, enabled)
        }
      }
    }
  }
}
