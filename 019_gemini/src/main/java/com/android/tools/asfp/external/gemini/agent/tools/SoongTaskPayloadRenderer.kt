/*
 * Renders a Soong build tool call in the agent timeline as a collapsible outlined card. Render
 * hands the payload to ActiveBuildToolCall, which owns the saved collapse state and passes a
 * title, a status view (BuildStatus) and a body (BuildToolBody) to OutlinedToolCall. The body
 * shows the trimmed console output in a bottom-anchored scroll container. A Toolbar overlay offers
 * a jump back to the newest lines once the user scrolls up. The card collapses on its own when the
 * build succeeds, unless the user has toggled it first.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.android.tools.asfp.external.gemini.agent.tools

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.timeline.messages.OutlinedToolCallUi
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project

import icons.SmlIconsCompose

import kotlinx.coroutines.launch

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.minus
import org.jetbrains.jewel.ui.typography

// Maximum number of log lines that are rendered.
private const val TRIM_TO_SIZE = 1000

public class SoongTaskPayloadRenderer : ToolPayloadRenderer<SoongTaskPayload<*>, SoongTaskController> {
  /**
   * The star projection means any SoongTaskPayload matches, whatever its type argument.
   */
  public override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is SoongTaskPayload<*>

  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  public override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: SoongTaskPayload<*>,
  ): SoongTaskController {
    return SoongTaskController()
  }

  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  @Composable
  override fun Render(payload: SoongTaskPayload<*>, controller: SoongTaskController) {
    // Both deprecated entry points end here, so all drawing goes through ActiveBuildToolCall.
    ActiveBuildToolCall(payload, controller)
  }

  @Composable
  private fun ActiveBuildToolCall(
    payload: SoongTaskPayload<*>,
    controller: SoongTaskController,
    modifier: Modifier = Modifier,
  ) {
    val taskName = payload.taskName
    val buildStatus = payload.status
    // Once set, this stays true for as long as the saved state lives, and later status changes no
    // longer collapse the card.
    var userChangedCollapseState by rememberSaveable { mutableStateOf(false) }
    // The initial value covers a payload that is already finished when first composed: it starts
    // collapsed. Any other status starts expanded.
    var isBodyCollapsed: Boolean by rememberSaveable {
      mutableStateOf(buildStatus == Status.FinishedSuccessfully)
    }
    // Keyed on the status, so it reruns on each change. It only ever collapses. Waiting to
    // FinishedSuccessfully collapses the card, while Waiting to Failed or Interrupted leaves it as
    // it was.
    LaunchedEffect(buildStatus) {
      // Auto change visibility when status changes unless user has manually changed it.
      if (!userChangedCollapseState && buildStatus == Status.FinishedSuccessfully) {
        isBodyCollapsed = true
      }
    }

    val icon = KeyedIcon(SmlIconsCompose.build)

    // onCollapsedChange records the manual choice before applying it, so the LaunchedEffect above
    // stops overriding the user.
    OutlinedToolCall(
      icon = icon,
      title = taskName,
      toolCallTag = null,
      modifier = modifier,
      isCollapsed = isBodyCollapsed,
      onCollapsedChange = {
        userChangedCollapseState = true
        isBodyCollapsed = it
      },
      extraAction = {
        Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top,
        ) {
          BuildStatus(taskName, payload.status)
          // Keeps a fixed 4dp gap between the status view and whatever follows it in the action
          // slot.
          Spacer(Modifier.requiredWidth(4.dp))
        }
      },
      toolContent = {
        BuildToolBody(payload)
      },
    )
  }

  @Composable
  private fun OutlinedToolCall(
    icon: KeyedIcon,
    title: String,
    toolCallTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall?,
    modifier: Modifier = Modifier,
    isCollapsed: Boolean = true,
    onCollapsedChange: (Boolean) -> Unit,
    titleSuffix: (@Composable () -> Unit)? = null,
    extraAction: (@Composable () -> Unit)? = null,
    toolContent: @Composable () -> Unit,
  ) {
    // Both labels are looked up from the message bundle on every composition of this function.
    val expandText = SmlBundle.message("sml.studiobot.timeline.agent.tool.expand")
    val collapseText = SmlBundle.message("sml.studiobot.timeline.agent.tool.collapse")
    // When toolCallTag is non-null, the same root test tag goes on both the title and the outer
    // modifier. ActiveBuildToolCall passes null, so only the 2dp title padding applies here.
    OutlinedToolCallUi(
      { collapsed ->
        val toolCallTitleModifier =
          if (toolCallTag != null) {
            Modifier.padding(start = 2.dp).testTag(toolCallTag.root)
          } else {
            Modifier.padding(start = 2.dp)
          }
        ToolIconAndTitle(
          icon,
          title,
          collapsed,
          toolCallTitleModifier,
        )
      },
      expandText,
      collapseText,
      modifier = if (toolCallTag != null) modifier.testTag(toolCallTag.root) else modifier,
      isCollapsed = isCollapsed,
      onCollapsedChange = onCollapsedChange,
      titleSuffix = titleSuffix,
      extraAction = extraAction,
      toolContent = toolContent,
    )
  }

  @Composable
  private fun BuildToolBody(payload: SoongTaskPayload<*>, modifier: Modifier = Modifier) {
    val taskName = payload.taskName
    val scrollState = rememberScrollState()
    // Remembered for this scroll state, which rememberScrollState keeps across recompositions.
    val adapter = rememberScrollbarAdapter(scrollState)
    // Because the container uses reverseLayout, scroll offset 0 is the bottom (newest output). So
    // canScrollBackward means the user has scrolled up. Structural equality makes readers
    // recompose only when the boolean flips.
    val canScrollToBottom by remember(scrollState) {
      derivedStateOf(structuralEqualityPolicy()) { scrollState.canScrollBackward }
    }

    // Restarts whenever consoleState changes and copies in its last TRIM_TO_SIZE lines. Until the
    // first run the value is "", so the placeholder text shows.
    val content by produceState(initialValue = "", payload.consoleState) {
      value = payload.consoleState.lines().takeLast(TRIM_TO_SIZE).joinToString("\n")
    }

    // reverseLayout keeps the view pinned to the newest output while the offset stays 0. Height
    // grows with the content up to a 250dp cap, after which it scrolls.
    VerticallyScrollableContainer(
      scrollState = scrollState,
      reverseLayout = true,
      modifier =
        Modifier.wrapContentHeight()
          .heightIn(max = 250.dp)
          .verticalScrollScrim(
            scrollbarAdapter = adapter,
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.background,
          ),
    ) {
      Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Reading the delegated content inside derivedStateOf reads the produceState State, so
        // this updates as output arrives. The payload key rebuilds it for a different payload.
        val isConsoleEmpty by remember(payload) { derivedStateOf { content.isEmpty() } }
        // The console text is drawn 2sp smaller than the editor font.
        Text(
          text = if (isConsoleEmpty) "Awaiting $taskName output..." else content,
          style =
            JewelTheme.editorTextStyle.copy(
              fontSize = JewelTheme.editorTextStyle.fontSize - 2.sp
            ),
          modifier = Modifier.padding(6.dp),
        )

        // The scope is tied to this composition, so a running scroll animation is cancelled if the
        // body leaves the screen.
        val scope = rememberCoroutineScope()

        // Render toolbar above for scrolling the console terminal to the bottom
        Toolbar(
          canScrollToBottom = canScrollToBottom,
          onScrollToBottom = { scope.launch { scrollState.animateScrollTo(0) } },
          modifier =
            Modifier.align(Alignment.TopEnd)
              .padding(top = 8.dp, end = 8.dp)
              .background(StudioBotComposeUi.Timeline.History.Message.BotResponse.background),
        )
      }
    }
  }

  @Composable
  private fun BuildStatus(taskName: String, status: Status, modifier: Modifier = Modifier) {
    // Changing the status cross-animates between the views below instead of swapping them
    // instantly.
    AnimatedContent(
      targetState = status,
      contentAlignment = Alignment.CenterStart,
      modifier = modifier,
    ) {
      with(it) {
        when (this) {
          // The waiting row is limited to one line and ellipsized, so a long task name cannot grow
          // the header.
          Status.Waiting ->
            Row(
              horizontalArrangement = Arrangement.spacedBy(4.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              CircularProgressIndicator()
              Text(
                text = "Waiting for $taskName to finish...",
                style = JewelTheme.typography.medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
              )
            }

          // Each terminal state uses the same ToolIconAndTitle call shape. Only the icon and the
          // message suffix differ among failed, finished with errors, finished successfully and
          // interrupted.
          Status.Failed ->
            ToolIconAndTitle(
              SmlIconsCompose.error,
              "$taskName failed",
              false,
              Modifier,
              true,
            )

          Status.FinishedWithErrors ->
            ToolIconAndTitle(
              SmlIconsCompose.error,
              "$taskName finished with errors",
              false,
              Modifier,
              true,
            )

          Status.FinishedSuccessfully ->
            ToolIconAndTitle(
              SmlIconsCompose.success,
              "$taskName finished successfully",
              false,
              Modifier,
              true,
            )

          Status.Interrupted ->
            ToolIconAndTitle(
              SmlIconsCompose.warning,
              "$taskName interrupted",
              false,
              Modifier,
              true,
            )

          // An unknown status renders nothing, leaving the action slot empty apart from the
          // spacer.
          Status.Unknown -> Unit
        }
      }
    }
  }

  @Composable
  private fun Toolbar(canScrollToBottom: Boolean, onScrollToBottom: () -> Unit, modifier: Modifier = Modifier) {
    Column(
      modifier = modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The button fades in only while the view is scrolled away from the newest lines. It fades
      // out again once the scroll returns to offset 0.
      AnimatedVisibility(
        visible = canScrollToBottom,
        enter = fadeIn(),
        exit = fadeOut(),
      ) {
        Tooltip(tooltip = SoongTaskPayloadRendererTooltips.scrollToBottom) {
          IconActionButton(
            key = SmlIconsCompose.scrollDown,
            contentDescription = "Scroll to Bottom",
            onClick = { onScrollToBottom() },
          )
        }
      }
    }
  }
}
