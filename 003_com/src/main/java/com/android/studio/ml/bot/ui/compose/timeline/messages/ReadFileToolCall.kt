/*
 * Renders a timeline entry for an agent's read-file tool call. ReadFileTool collects the handler's
 * state and derives three things from it: the header verb, whether the icon spins, and the file
 * info. HeaderFileInfo lays out the file link, an optional line-range label and the permission
 * status. rememberToolLinkStyle supplies the link's style, recolored to the current content color.
 * The header label and the approval panel below it both take the handler cast to
 * ToolHandlerWithApproval.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.read.ReadFileHandlerState
import com.google.aiplugin.agents.tools.read.ReadFileToolHandler

import java.io.File

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.typography

/** Represents a read file tool invocation. */
@Composable
fun ReadFileTool(toolHandler: ReadFileToolHandler, modifier: Modifier = Modifier) {
  val filePath = toolHandler.args.absolutePath
  // collectAsState makes every new handler state trigger a recomposition of this function.
  val state by toolHandler.state.collectAsState()

  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SingleLineToolCall(modifier) {
      // Copying into a local val lets the `is` checks below smart-cast, which a delegated property
      // does not allow.
      val currentState = state
      ToolIconAndTitle(
        AllIconsKeys.Actions.Preview,
        when {
          // The failure verb is used only for an Error state, or for a Restored state whose status
          // is not OK. Every other state, including in-progress ones, gets the normal verb.
          currentState is ReadFileHandlerState.Error ||
            (currentState is ReadFileHandlerState.Restored &&
              currentState.status != Response.ToolExecutionStatus.OK) ->
            SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb.failed")
          else -> SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb")
        },
        spin = currentState is ReadFileHandlerState.Initializing || currentState is ReadFileHandlerState.Invoked,
        bold = true,
      )

      DisableSelection {
        // Only a Success state supplies fileInfo; every other state passes null, so no file icon
        // is drawn.
        HeaderFileInfo(filePath, toolHandler, (state as? ReadFileHandlerState.Success)?.fileInfo)
      }
    }

    PermissionApprovalPanel(toolHandler as ToolHandlerWithApproval)
  }
}

@Composable
private fun HeaderFileInfo(filePath: String, toolHandler: ReadFileToolHandler, fileInfo: ToolFileInfo?) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // The icon and its spacer appear together, only when fileInfo carries an icon.
    fileInfo?.icon?.let {
      KnownIcon(it)
      Spacer(Modifier.width(4.dp))
    }
    val linkStyle by rememberToolLinkStyle()
    Link(
      text = File(filePath).name,
      onClick = toolHandler.onFileClick,
      textStyle = JewelTheme.typography.medium,
      style = linkStyle,
    )

    // A start line of -1 means no range was requested, so no line text is shown.
    val startLine = toolHandler.args.startLine
    if (startLine != -1) {
      val endLine = toolHandler.args.endLine
      val lineText = when {
        startLine == endLine -> " line $startLine"
        endLine == -1 -> " line $startLine and on"
        else -> " lines $startLine-$endLine"
      }

      Text(
        lineText,
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
        style = JewelTheme.typography.medium,
      )
    }

    PermissionStatusLabel(toolHandler as ToolHandlerWithApproval)
  }
}

@Composable
private fun rememberToolLinkStyle(): State<LinkStyle> {
  val linkStyle = JewelTheme.linkStyle
  val contentColor = JewelTheme.contentColor
  // The theme's pressed and hovered colors are kept, and every other color slot becomes the
  // content color. The link therefore looks like plain text until it is interacted with.
  val newLinkStyle = LinkStyle(
    LinkColors(
      contentColor,
      contentColor,
      contentColor,
      linkStyle.colors.contentPressed,
      linkStyle.colors.contentHovered,
      contentColor,
    ),
    linkStyle.metrics,
    linkStyle.icons,
    linkStyle.underlineBehavior,
  )
  // The returned State is refreshed with the newly built style on each recomposition.
  return rememberUpdatedState(newLinkStyle)
}
