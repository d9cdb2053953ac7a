/*
 * Renders a shell-command tool call in the chat timeline as an outlined, collapsible block with a
 * terminal body, a status indicator, a copy button and approval controls. The public entry point
 * sends Active (live) handlers and Restored (history) handlers to separate composables. Both share
 * one TerminalState, which is cached in the handler's uiState map and disposed along with the
 * timeline history. For active calls, the status and state flows decide when the body expands,
 * which status text is shown and whether a permission panel appears. Approval choices are written
 * back through the handler's approval provider.
 */
package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.LocalComposeTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.messages.OutlinedToolCall
import com.android.studio.ml.bot.ui.compose.timeline.messages.PermissionApprovalPanel
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider.Active
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider.Restored
import com.google.aiplugin.agents.tools.execute.Status
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.Disposer

import icons.SmlIconsCompose

import java.awt.datatransfer.StringSelection

import kotlinx.coroutines.delay

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.typography

/**
 * Key under which the [TerminalState] is stored in the tool's UI state.
 */
private const val TERMINAL_STATE_KEY = "com.android.studio.ml.terminalState"

/**
 * Returns the terminal state from the tool data - creating on the fly if needed
 */
fun RunShellStateProvider.getOrCreateTerminalState(): TerminalState {
  // Locking uiState makes the lookup and the insert one step, so concurrent callers get the same
  // TerminalState instead of each creating one.
  synchronized(uiState) {
    // The safe cast gives null both when the key is absent and when it holds another type. In
    // either case a new state is built and replaces the stored value.
    val existing = uiState[TERMINAL_STATE_KEY] as? TerminalState
    if (existing != null) return existing
    val terminalState = TerminalState(
      columns = 150,
      lines = 24,
    )
    uiState[TERMINAL_STATE_KEY] = terminalState
    // If this is a restored command, we need to grab the output and set it up on the terminal state.
    if (this is RunShellStateProvider.Restored && output.isNotEmpty()) {
      // Saved output is fed in only here, when the state is first created, so a restored command's
      // output is replayed once per handler. When the output is empty, the terminal is left
      // unconnected.
      terminalState.connect(
        ttyConnector = RestoredTtyConnector(
          outputString = this.output,
        ),
      )
    }
    return terminalState
  }
}

/**
 * Displays a compose terminal widget for the given [toolHandler] using Compose UI.
 */
@Composable
fun RunShellCommandToolCall(
  chunkTag: ChunkWithIndex,
  toolHandler: RunShellStateProvider,
  modifier: Modifier = Modifier,
) {
  // Live handlers get flow-driven status, approval and a live connector. Restored handlers get a
  // fixed, collapsed view.
  when (toolHandler) {
    is Active -> ActiveRunShellCommandToolCall(chunkTag = chunkTag, toolHandler = toolHandler, modifier = modifier)
    is Restored -> RestoredRunShellCommandToolCall(chunkTag = chunkTag, toolHandler = toolHandler, modifier = modifier)
  }
}

/**
 * Setup the terminal state and disposables in the history
 */
@Composable
private fun rememberTerminalState(toolHandler: RunShellStateProvider): TerminalState {
  // The terminal state lives as long as the timeline history.
  val controller = LocalComposeTimelineController.current
  // Keyed on toolHandler, so a different handler fetches its own cached state. The state's
  // lifetime is tied to the history disposable rather than to this composition, so it outlives the
  // composable leaving the screen.
  return remember(toolHandler) {
    val state = toolHandler.getOrCreateTerminalState()
    Disposer.register(controller.historyDisposable, state)
    return@remember state
  }
}

/**
 * Live view of a running or pending command. It combines status and approval flows, the terminal
 * body, an optional auto-approval rationale and approval prompts.
 */
@Composable
private fun ActiveRunShellCommandToolCall(
  chunkTag: ChunkWithIndex,
  toolHandler: RunShellStateProvider.Active,
  modifier: Modifier = Modifier,
) {
  val status by toolHandler.status.collectAsState()
  val handlerState by toolHandler.state.collectAsState()
  val approvalStatus = handlerState.approvalStatus
  // Holds a message pushed up by the terminal widget. When it is non-null, it replaces the
  // animated status indicator.
  val capturedStatus = remember { mutableStateOf<String?>(null) }
  // Starts collapsed and is only ever set to false here. Saveable state keeps the expanded body
  // expanded across recreation.
  val autoCollapseBody = rememberSaveable { mutableStateOf(true) }
  LaunchedEffect(status, approvalStatus) {
    // A null approval status counts as approved. For example, AutoApproved with Waiting expands
    // after 500 ms, while Rejected or AskForPermission keeps the body collapsed.
    val isApproved = approvalStatus == null || approvalStatus == ApprovalStatus.ManuallyApproved || approvalStatus == ApprovalStatus.AutoApproved
    // Unknown status never expands the body. Because the effect restarts when either key changes,
    // a Waiting-to-Finished change within 500 ms cancels the delay and the new run expands at
    // once.
    if (isApproved && status != Status.Unknown) {
      if (status == Status.Waiting) {
        // Wait briefly before expanding the body of a running command
        delay(500)
      }
      autoCollapseBody.value = false
    }
  }
  if (!toolHandler.description.isBlank()) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
      modifier = Modifier.padding(6.dp),
    ) {
      Text(text = toolHandler.description, style = JewelTheme.typography.medium)
    }
  }
  val terminalToolCallTag = ChunkWithIndex.ToolCall(chunkTag)
  val ttyConnector by toolHandler.ttyConnector.collectAsState()
  val state = rememberTerminalState(toolHandler)
  // Connect the terminal state to the tty connector
  DisposableEffect(state, ttyConnector) {
    ttyConnector?.let { state.connect(it) }
    onDispose { }
  }
  val windowTitle = getShellWindowTitle(toolHandler)
  OutlinedToolCall(
    icon = BasicToolIcon.EXECUTE.icon,
    windowTitle = windowTitle,
    tag = terminalToolCallTag,
    modifier = modifier,
    collapsed = autoCollapseBody.value,
    trailingControls = {
      Row(
        verticalAlignment = Alignment.CenterVertically,
      ) {
        CopyCommandAction(toolHandler.command, toolHandler.directory, state)
        Spacer(Modifier.requiredWidth(4.dp))
        val overridenStatus = capturedStatus.value
        if (overridenStatus != null) {
          Text(
            text = overridenStatus,
            modifier = Modifier.padding(end = 8.dp),
            style = JewelTheme.typography.medium,
          )
        } else {
          CommandStatus(status = status)
        }

        // The stop button is offered only while the command is Waiting, and it calls the handler's
        // stopWaiting.
        if (status == Status.Waiting) {
          Spacer(Modifier.requiredWidth(8.dp))
          IconButton(
            onClick = { toolHandler.stopWaiting() },
            style = JewelTheme.iconButtonStyle,
          ) {
            Icon(key = AllIconsKeys.General.CloseSmall, contentDescription = "Don't wait")
          }
        }
      }
    },
    body = {
      Box(
        modifier = Modifier
          .wrapContentHeight()
          .heightIn(max = 250.dp)
          .fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
      ) {
        // The body stays empty until the handler supplies a connector.
        ttyConnector?.let {
          // Remembered so the callback keeps the same identity across recompositions. It writes
          // into capturedStatus, which the trailing controls read.
          val onUpdateStatusMessage: (String?) -> Unit = remember { { message -> capturedStatus.value = message } }
          // Auto-scroll follows the output only while the command is still running.
          ComposeTerminalWidget(
            state = state,
            ttyConnector = it,
            autoScrollEnabled = status == Status.Waiting,
            isInteractive = toolHandler.interactive,
            statusMessageUpdater = onUpdateStatusMessage,
          )
        }
      }
    },
  )

  // Shows the rationale given for approving the command, if there is one.
  val rationale = toolHandler.approvalRationale
  // The rationale starts collapsed behind a "See details" link. Clicking it sets expanded to true,
  // and nothing here sets it back.
  if (!rationale.isNullOrBlank()) {
    val expanded = rememberSaveable { mutableStateOf(false) }
    val clickExpand: () -> Unit = remember { { expanded.value = true } }
    if (expanded.value) {
      Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(start = 6.dp, end = 6.dp, bottom = 6.dp)) {
        Icon(key = AllIconsKeys.General.Information, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.requiredWidth(4.dp))
        Markdown(markdown = rationale)
      }
    } else {
      Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 6.dp, end = 6.dp, bottom = 6.dp)) {
        Icon(key = AllIconsKeys.General.Information, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.requiredWidth(4.dp))
        Text("Safe command automatically approved: ", color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor, style = JewelTheme.typography.medium)
        Link("See details", onClick = clickExpand, style = JewelTheme.typography.medium)
      }
    }
  }
  // Null, approved and deferred statuses add nothing below the block. Rejected shows a collapsed
  // notice, and AskForPermission may show a panel.
  when (approvalStatus) {
    null, ApprovalStatus.ManuallyApproved, ApprovalStatus.AutoApproved, ApprovalStatus.Deferred -> Unit
    ApprovalStatus.Rejected -> {
      ToolIconAndTitle(keyedIcon = KeyedIcon(AgentCoreIconsCompose.ToolCalls.generic), title = "User rejected running command", collapsed = true, modifier = modifier)
    }
    is ApprovalStatus.AskForPermission -> {
      // With no missing permissions, approval is set directly during composition, so no panel is
      // shown.
      if (approvalStatus.missingPermissions == null) {
        onApproval(toolHandler)
      } else {
        // Remembered per handler. Approved and Denied decisions write the approval status, and ASK
        // leaves it unchanged, so the panel stays.
        val changePermissions = remember(toolHandler) {
          { decision: PermissionDecision ->
            when (decision) {
              is PermissionDecision.Approved -> onApproval(toolHandler)
              is PermissionDecision.Denied -> onRejection(toolHandler)
              PermissionDecision.ASK -> Unit
            }
          }
        }
        PermissionApprovalPanel(approvalStatus, onChoice = changePermissions)
      }
    }
  }
}

@Composable
private fun getShellWindowTitle(toolHandler: RunShellStateProvider): String {
  val command = toolHandler.command
  val builder = buildString {
    // Only commands shorter than 30 characters get the prefix. For example, "ls -la" becomes
    // "Shell: ls -la", while a 40-character command is shown bare.
    if (command.length < 30) append("Shell: ")
    append(command)
  }
  return builder
}

/**
 * Renders a Compose-native history rendering of a [RunShellCommandToolCall].
 */
@Composable
private fun RestoredRunShellCommandToolCall(
  chunkTag: ChunkWithIndex,
  toolHandler: RunShellStateProvider.Restored,
  modifier: Modifier = Modifier,
) {
  // Display tool title, command, and output in an outlined block
  val status by toolHandler.status.collectAsState()
  // History view of the command. The block is always collapsed, and only the status flow is
  // observed.
  val terminalToolCallTag = ChunkWithIndex.ToolCall(chunkTag)
  val state = rememberTerminalState(toolHandler)
  val windowTitle = getShellWindowTitle(toolHandler)
  OutlinedToolCall(
    icon = BasicToolIcon.EXECUTE.icon,
    windowTitle = windowTitle,
    tag = terminalToolCallTag,
    modifier = modifier,
    collapsed = true,
    trailingControls = {
      Row(
        verticalAlignment = Alignment.CenterVertically,
      ) {
        CopyCommandAction(toolHandler.command, toolHandler.directory, state)
        Spacer(Modifier.requiredWidth(4.dp))
        // An Unknown status shows a warning title instead of the animated indicator.
        if (status != Status.Unknown) {
          CommandStatus(status = status)
        } else {
          ToolIconAndTitle(KeyedIcon(SmlIconsCompose.warning), "Unknown status", false, Modifier, true)
        }
      }
    },
    body = {
      Box(
        modifier = Modifier
          .wrapContentHeight()
          .heightIn(max = 250.dp)
          .fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
      ) {
        // The connector passed here has empty output because the cached state already holds the
        // replayed output from getOrCreateTerminalState. The widget is non-interactive and does
        // not auto-scroll.
        ComposeTerminalWidget(
          state = state,
          ttyConnector = RestoredTtyConnector(outputString = ""),
          autoScrollEnabled = false,
          isInteractive = false,
        )
      }
    },
  )
}

/**
 * Animates between status labels as the status changes. Interrupted is shown as "Failed" just like
 * FinishedWithErrors, and any other status falls back to "Unknown".
 */
@Composable
private fun CommandStatus(status: Status, modifier: Modifier = Modifier) {
  @Suppress("AnimateAsStateLabel") // Leave default label
  AnimatedContent(
    targetState = status,
    modifier = modifier,
    contentAlignment = Alignment.CenterStart,
  ) { status ->
    when (status) {
      Status.Waiting -> ToolIconAndTitle(key = AllIconsKeys.Actions.Execute, title = "Running", initializing = true)
      Status.FinishedSuccessfully -> ToolIconAndTitle(key = AllIconsKeys.RunConfigurations.TestPassed, title = "Finished", initializing = false)
      Status.FinishedWithErrors, Status.Interrupted -> ToolIconAndTitle(key = AllIconsKeys.RunConfigurations.TestFailed, title = "Failed", initializing = false)
      else -> ToolIconAndTitle(key = AllIconsKeys.General.Warning, title = "Unknown", initializing = false)
    }
  }
}

/**
 * Provides a trailing control to copy the command contents to the clipboard.
 */
@Composable
private fun CopyCommandAction(
  command: String,
  directory: String,
  terminalState: TerminalState,
) {
  // The click handler is rebuilt only when the command, directory or terminal state changes.
  IconButton(
    onClick = remember(command, directory, terminalState) {
      {
        // The text is built at click time, so it includes whatever the terminal holds at that
        // moment.
        val fakeTerminalContents = generateCopyText(command, directory, terminalState)
        val capturedContents = StringSelection(fakeTerminalContents)
        CopyPasteManager.getInstance().setContents(capturedContents)
      }
    },
    modifier = Modifier.size(24.dp),
    style = JewelTheme.iconButtonStyle,
  ) {
    Icon(key = AllIconsKeys.General.CopyHovered, contentDescription = "Copy code", modifier = Modifier.size(12.dp))
  }
}

/**
 * Builds clipboard text from an optional directory header, the command, a blank line and the
 * trimmed terminal text. For example, directory "app", command "ls" and terminal text "  a\nb\n"
 * give "# In app:\nls\n\na\nb".
 */
fun generateCopyText(
  command: String,
  directory: String,
  terminalState: TerminalState,
): String = buildString {
  // A blank directory and the placeholders "(root)" and "(unknown)" produce no header line.
  if (directory.isNotBlank() && directory != "(root)" && directory != "(unknown)") {
    append("# In $directory:\n")
  }
  append(command)
  append("\n\n")
  append(terminalState.allText.trim())
}

/**
 * If the handler has no approval provider, the call does nothing and the approval status stays as
 * it was.
 */
private fun onApproval(toolHandler: Active) {
  toolHandler.approvalProvider?.setApprovalStatus(ApprovalStatus.ManuallyApproved)
}

/**
 * Like onApproval, this does nothing when the approval provider is null.
 */
private fun onRejection(toolHandler: Active) {
  toolHandler.approvalProvider?.setApprovalStatus(ApprovalStatus.Rejected)
}
