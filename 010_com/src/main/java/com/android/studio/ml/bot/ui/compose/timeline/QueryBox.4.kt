package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.TooltipPlacement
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
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.StatefulIconActionButton
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerHeaderRow
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsDialogController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsButton
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPicker
import com.intellij.openapi.components.service
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
private fun ActionsRow(
  timeline: NavDestination.Timeline,
  attachmentCount: Int,
  geminiContextDisabled: Boolean,
  contextDrawerCollapsed: Boolean,
  onCollapseContextDrawerClick: () -> Unit,
  showAttachmentsUi : Boolean,
  onAttachClick : (() -> Unit)?,
  hasQueryHistory : Boolean,
  onHistoryClick : () -> Unit,
  onSubmitClick : () -> Unit,
  queryState : CancellableQueryState,
  enabled : Boolean,
  metricsReporter: MetricsReporter,
  responseMode: ResponseMode,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier
) {
  // Tooltips are shown centered above the hovered button
  val aboveComponentTooltipPlacement = TooltipPlacement.ComponentRect(
    anchor = Alignment.Companion.TopCenter,
    alignment = Alignment.Companion.BottomCenter,
    offset = DpOffset(0.dp, (-40).dp)
  )

  Row(modifier = modifier.testTag("chat.timeline.content.queryBox.actionsBar.root"), verticalAlignment = Alignment.Companion.CenterVertically, horizontalArrangement = Arrangement.Start) {
    if (showAttachmentsUi) {
      // Shadows the parameter; a null callback stays null, which disables the button below.
      val onAttachClick =
        onAttachClick?.let {
          // Keyed on the callback and reporter, so the logging wrapper is rebuilt only when either
          // changes and keeps the same lambda instance across other recompositions.
          remember(it, metricsReporter) {
            {
              metricsReporter.logAttachButtonClicked()
              it()
            }
          }
        }

      // With no callback the click falls back to a no-op, and the button is disabled regardless of
      // `enabled`.
      StatefulIconActionButton(
        icon = SmlIconsCompose.attachImage,
        contentDescription = SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25),
        onClick = onAttachClick ?: {},
        modifier =
          Modifier.testTag("chat.timeline.content.queryBox.actionsBar.attachFileButton")
            .pointerHoverIcon(PointerIcon.Default),
        enabled = onAttachClick != null && enabled,
        tooltipPlacement = aboveComponentTooltipPlacement,
        iconClass = SmlIconsCompose.attachImage.iconClass,
      ) {
        Text(SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25))
      }
    }

    if (StudioBot.flags.isContextAttachmentEnabled) {
      // The weighted header takes all leftover width, pushing the remaining controls to the right
      // edge.
      ContextDrawerHeaderRow(
        attachmentCount = attachmentCount,
        geminiContextDisabled = geminiContextDisabled,
        isContextDrawerCollapsed = contextDrawerCollapsed,
        onCollapseDrawerClick = onCollapseContextDrawerClick,
        modifier = Modifier.weight(1f)
      )
    }
    else {
      // Keeps the same right-aligned layout when the context drawer header is hidden.
      Spacer(modifier = Modifier.weight(1f))
    }

    Spacer(modifier = Modifier.width(5.dp))


    // Shown if any one of the three model flags is on.
    if(StudioBot.flags.isBringYourOwnKeyEnabled || StudioBot.flags.isLocalModelsEnabled || StudioBot.flags.isRemoteModelsEnabled )
      ModelPicker(timeline, projectProvider)
    if(responseMode == ResponseMode.Agent){
      // Created once while this branch stays composed; if the response mode leaves Agent and
      // returns, the remembered controller is dropped and a new one is made.
      val optionsDialogController = remember { AgentOptionsDialogController(service = service<AgentSettingsService>()) }
      AgentOptionsButton(dialogController = optionsDialogController)
    }

    Spacer(modifier = Modifier.width(5.dp))

    StatefulIconActionButton(
      icon = AllIconsKeys.Vcs.History,
      contentDescription = SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"),
      onClick = onHistoryClick,
      enabled = hasQueryHistory && enabled,
      modifier =
        Modifier.Companion.testTag("chat.timeline.content.queryBox.actionsBar.historyButton")
          .pointerHoverIcon(PointerIcon.Default),
      tooltipPlacement = aboveComponentTooltipPlacement,
      iconClass = AllIconsKeys.Vcs.History.iconClass,
    ) {
      Text(SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"))
    }

    Spacer(modifier = Modifier.width(8.dp))

    // The smart cast to Running is what allows `cancel()`; this button ignores `enabled`, so a
    // running query can still be stopped.
    if (StudioBot.flags.isStopButtonEnabled && queryState is CancellableQueryState.Running) {
      Tooltip(
        tooltip = { Text("Stop") },
      ) {
        IconButton(onClick = { queryState.cancel() }) {
          Icon(AllIconsKeys.Actions.Suspend, contentDescription = null)
        }
      }
    } else {
      // Shown whenever the stop button is not, including while a query runs if the stop flag is
      // off.
      Tooltip(
        tooltip = { Text("Submit") },
        tooltipPlacement = aboveComponentTooltipPlacement,
      ) {
        IconButton(onClick = onSubmitClick, enabled = enabled) {
          Icon(AllIconsKeys.Actions.Execute, contentDescription = null)
        }
      }
    }

  }
}
