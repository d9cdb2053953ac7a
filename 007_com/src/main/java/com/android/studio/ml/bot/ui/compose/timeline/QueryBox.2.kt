package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.ui.compose.StatefulIconActionButton
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerHeaderRow
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsDialogController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsButton
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPicker
import com.intellij.openapi.components.service
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
private fun ActionsRow(
  attachmentCount: Int,
  geminiContextDisabled: Boolean,
  contextDrawerCollapsed: Boolean,
  onCollapseContextDrawerClick: () -> Unit,
  showAttachmentsUi: Boolean,
  onAttachClick: (() -> Unit)?,
  hasQueryHistory: Boolean,
  onHistoryClick: () -> Unit,
  onSubmitClick: (() -> Unit)?,
  queryState: CancellableQueryState,
  enabled: Boolean,
  metricsReporter: MetricsReporter,
  responseMode: ResponseMode,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier =
      modifier
        .testTag("chat.timeline.content.queryBox.actionsBar.root"),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (showAttachmentsUi) {
      // Only wrap the click handler (and log the metric) when attaching is possible at all.
      val onClick =
        onAttachClick?.let { onAttach ->
          remember(onAttach, metricsReporter) {
            {
              onAttach()
              // The metric is logged only after onAttach returns, so it is skipped if the handler
              // throws.
              metricsReporter.logChatBotEvent(
                ChatBotEvent.QueryBoxEvent(ChatBotEvent.QueryBoxEventType.IMAGE_ATTACHMENT_CLICKED)
              )
            }
          }
        }
      IconActionButton(
        key = SmlIconsCompose.attachImage,
        contentDescription = SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25),
        onClick = onClick ?: {},
        modifier =
          Modifier
            .testTag("chat.timeline.content.queryBox.actionsBar.attachFileButton")
            .pointerHoverIcon(pointerIcon = PointerIcon.Default),
        enabled = onClick != null && enabled,
        iconClass = SmlIconsCompose.attachImage.iconClass,
        tooltip = { Text(SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25)) },
      )
    }

    // Both branches take weight(1f), so the model, agent, history and send controls stay pushed to
    // the end whether or not the context header is shown.
    if (StudioBot.flags.isContextAttachmentEnabled) {
      ContextDrawerHeaderRow(
        attachmentCount = attachmentCount,
        geminiContextDisabled = geminiContextDisabled,
        isCollapsed = contextDrawerCollapsed,
        onToggleCollapse = onCollapseContextDrawerClick,
        modifier = Modifier.weight(1f),
      )
    } else {
      Spacer(modifier = Modifier.weight(1f))
    }

    Spacer(modifier = Modifier.width(5.dp))

    if (StudioBot.flags.isBringYourOwnKeyEnabled) {
      ModelPicker(projectProvider)
    }

    if (responseMode == ResponseMode.Agent) {
      // The controller is remembered without keys. It survives recompositions only while the mode
      // stays Agent; leaving Agent drops it, and returning creates a new one from the service.
      val dialogController = remember {
        AgentOptionsDialogController(service<AgentSettingsService>())
      }

      AgentOptionsButton(dialogController)
    }

    Spacer(modifier = Modifier.width(5.dp))

    // History is clickable only when history exists and the row is enabled.
    StatefulIconActionButton(
      key = AllIconsKeys.Vcs.History,
      contentDescription = SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"),
      onClick = onHistoryClick,
      modifier =
        Modifier
          .testTag("chat.timeline.content.queryBox.actionsBar.historyButton")
          .pointerHoverIcon(pointerIcon = PointerIcon.Default),
      enabled = hasQueryHistory && enabled,
      iconClass = AllIconsKeys.Vcs.History.iconClass,
      tooltip = { Text(SmlBundle.message("sml.studiobot.timeline.query.historyAction.title")) },
    )
    Spacer(modifier = Modifier.width(8.dp))

    // The stop button replaces submit only while the flag is on and the query is Running; the type
    // check also smart-casts queryState so onCancel is reachable. The stop button has no enabled
    // parameter, so a running query can be cancelled even when the row is disabled.
    if (StudioBot.flags.isStopButtonEnabled && queryState is CancellableQueryState.Running) {
      Tooltip(tooltip = {}) {
        OutlinedButton(
          style = rememberStopButtonStyle(),
          onClick = queryState.onCancel,
          modifier =
            Modifier
              .testTag("chat.timeline.content.queryBox.actionsBar.stopButton")
              .pointerHoverIcon(pointerIcon = PointerIcon.Default),
        ) {
          Icon(key = AllIconsKeys.Actions.Suspend, contentDescription = null)
        }
      }
    } else {
      Tooltip(tooltip = {}) {
        // Submit is clickable only when a handler is supplied and the row is enabled.
        DefaultButton(
          style = rememberSendButtonStyle(),
          onClick = onSubmitClick ?: {},
          enabled = onSubmitClick != null && enabled,
          modifier =
            Modifier
              .testTag("chat.timeline.content.queryBox.actionsBar.submitButton")
              .pointerHoverIcon(pointerIcon = PointerIcon.Default),
        ) {
          Icon(key = AllIconsKeys.Actions.Execute, contentDescription = null)
        }
      }
    }
  }
}
