/*
 * Renders a build tool call in the chat timeline by choosing between a live view and a restored
 * view, depending on which BuildStateProvider subtype the handler implements. The live view
 * collects the handler's status flow into a header and its console flow into a collapsible,
 * reverse-laid-out console. The console text is sampled so that fast output does not recompose on
 * every change. A toolbar button, shown only when the console can move toward its newest text,
 * scrolls it to the bottom. The restored view reads only the status, and shows a warning when that
 * status is Unknown.
 */
package com.android.studio.ml.bot.agents.tools.build

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallContainer
import com.google.aiplugin.agents.ToolHandler
import icons.SmlIconsCompose
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle

@Composable
fun <BuildTool> BuildToolCall(toolHandler: BuildTool, modifier: Modifier = Modifier)
  where BuildTool : ToolHandler, BuildTool : BuildStateProvider {
  // Here when is a statement, so a handler that is neither Active nor Restored renders nothing.
  when (toolHandler) {
    is BuildStateProvider.Active -> ActiveBuildToolCall(toolHandler, modifier)
    is BuildStateProvider.Restored -> RestoredBuildToolCall(toolHandler, modifier)
  }
}

@Composable
fun <BuildTool> ActiveBuildToolCall(toolHandler: BuildTool, modifier: Modifier = Modifier)
  where BuildTool : ToolHandler, BuildTool : BuildStateProvider.Active {
  ToolCallContainer(modifier = modifier) {
    // The flag is remembered inside the container and starts false, so the console body is
    // expanded on first display and each button click flips it.
    var isBodyCollapsed by remember { mutableStateOf(false) }
    Column {
      Row(
        modifier =
          Modifier.fillMaxWidth().padding(start = 6.dp, end = 2.dp, top = 2.dp, bottom = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconTextMessage(SmlIconsCompose.build, "Build", singleLine = true)
        // The weighted spacer takes all free width, pushing the status and the toggle button to
        // the end of the row. The fixed 8dp spacer after it keeps a minimum gap from the label
        // when space runs out.
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // collectAsState subscribes to the handler's status flow, so this row recomposes, and
        // BuildStatus animates, each time the status changes.
        val buildStatus by toolHandler.status.collectAsState()
        BuildStatus(buildStatus)
        Spacer(Modifier.width(4.dp))
        // The focus manager is read during composition because the onClick lambda below is not
        // composable and cannot read the composition local itself.
        val focusManager = LocalFocusManager.current
        IconActionButton(
          modifier = Modifier.size(JewelTheme.iconButtonStyle.metrics.minSize),
          key = AllIconsKeys.Actions.Expandall,
          iconClass = AllIconsKeys.Actions.Expandall.iconClass,
          contentDescription = "Show Build Output",
          onClick = {
            focusManager.clearFocus()
            isBodyCollapsed = !isBodyCollapsed
          },
        )
      }

      // The body receives only the flag, so collapsing hides the console without cancelling its
      // collection in BuildToolBody.
      BuildToolBody(toolHandler, isBodyCollapsed = isBodyCollapsed)
    }
  }
}

@Composable
private fun <BuildTool> BuildToolBody(
  buildTool: BuildTool,
  isBodyCollapsed: Boolean,
  modifier: Modifier = Modifier,
) where BuildTool : ToolHandler, BuildTool : BuildStateProvider.Active {
  // Both the scroll state and the derived flag are remembered, so scroll position survives
  // recomposition while new console text arrives.
  val scrollState = remember { LazyListState() }
  val scrollAdapter = remember { ScrollbarAdapter(scrollState) }
  // The console is laid out in reverse, so scrolling backward moves towards the bottom.
  val canScrollToBottom by
    remember { derivedStateOf(structuralEqualityPolicy()) { scrollState.canScrollBackward } }
  // produceState starts with an empty string and is keyed on buildTool, so a different handler
  // restarts collection from its own console flow.
  val consoleContent by
    produceState("", buildTool) {
      // sample emits the latest console state at most once every DEBOUNCE_MILLIS, so bursts of
      // output cause one recomposition per period. While output keeps arriving faster than that,
      // the text shown still updates once per period.
      buildTool.consoleState.sample(DEBOUNCE_MILLIS).map { it.toString() }.collect { value = it }
    }
  CollapsibleContent(isCollapsed = isBodyCollapsed, modifier = modifier.fillMaxWidth()) {
    Column {
      Divider(orientation = Orientation.Horizontal, modifier = Modifier.fillMaxWidth())

      VerticallyScrollableContainer(
        scrollState = scrollState,
        modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp),
        reverseLayout = true,
      ) {
        val coroutineScope = rememberCoroutineScope()
        Column {
          Toolbar(
            canScrollToBottom = canScrollToBottom,
            onScrollToBottom = { coroutineScope.launch { scrollState.animateScrollToItem(0) } },
          )
          Text(consoleContent, style = Typography.medium())
        }
      }
    }
  }
}

@Composable
fun <BuildTool> RestoredBuildToolCall(toolHandler: BuildTool, modifier: Modifier = Modifier)
  where BuildTool : ToolHandler, BuildTool : BuildStateProvider.Restored {
  // The status is collected once here, and both branches below read it.
  val buildStatus by toolHandler.status.collectAsState()
  ToolCallContainer(modifier = modifier) {
    Row(
      modifier = Modifier.fillMaxWidth().heightIn(min = JewelTheme.iconButtonStyle.metrics.minSize.height),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Icon(SmlIconsCompose.build, contentDescription = null, modifier = Modifier.size(16.dp))
        Text("Build", style = Typography.medium())
      }
      // BuildStatus draws nothing for Unknown, so this branch shows an explicit warning instead of
      // leaving the end of the row empty.
      if (buildStatus != Status.Unknown) {
        BuildStatus(buildStatus)
      } else {
        IconTextMessage(SmlIconsCompose.warning, "Unknown build status")
      }
    }
  }
}

@Composable
private fun BuildStatus(status: Status, modifier: Modifier = Modifier) {
  // AnimatedContent keys on the status value, so switching between statuses, for example from
  // Waiting to FinishedSuccessfully, animates the old row out and the new one in.
  AnimatedContent(
    status,
    modifier,
    contentAlignment = Alignment.CenterStart,
  ) { status ->
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      when (status) {
        // The built Status is an enum: a build that failed, ended with errors or was interrupted has failed.
        Status.Failed, Status.FinishedWithErrors, Status.Interrupted ->
          IconTextMessage(
            SmlIconsCompose.error,
            "Build failed",
            singleLine = true,
          )

        Status.Waiting ->
          IconTextMessage(
            SmlIconsCompose.loading,
            "In progress...",
            singleLine = true,
          )

        Status.FinishedSuccessfully ->
          IconTextMessage(
            SmlIconsCompose.passed,
            "Build completed",
            singleLine = true,
          )

        // Unknown leaves the row empty. Only the active view can reach this case, because the
        // restored view routes Unknown to its warning.
        Status.Unknown -> {}
      }
    }
  }
}

@Composable
private fun IconTextMessage(
  iconKey: IconKey,
  message: String,
  modifier: Modifier = Modifier,
  singleLine: Boolean = true,
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(iconKey, null)
    // With singleLine true, the text is cut to one line with an ellipsis. Otherwise it can wrap to
    // any number of lines and clip at its bounds.
    Text(
      message,
      overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
      maxLines = if (singleLine) 1 else Int.MAX_VALUE,
      style = Typography.medium(),
    )
  }
}

@Composable
private fun Toolbar(
  canScrollToBottom: Boolean,
  onScrollToBottom: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier = modifier) {
    // The button fades in only while the console can scroll toward its bottom, and fades out once
    // the newest text is in view.
    AnimatedVisibility(canScrollToBottom, enter = fadeIn(), exit = fadeOut()) {
      Tooltip(
        tooltip = { Text("Scroll to bottom") },
        content = {
          IconActionButton(
            key = AllIconsKeys.Actions.MoveDown,
            contentDescription = "Scroll to bottom",
            onClick = onScrollToBottom,
          )
        },
      )
    }
  }
}

/**
 * This is the sample period for console output, so the shown text changes at most twice per
 * second.
 */
private const val DEBOUNCE_MILLIS = 500L

private const val TRIM_TO_SIZE = 1000
