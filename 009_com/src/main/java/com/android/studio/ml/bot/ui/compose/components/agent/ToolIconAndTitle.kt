/*
 * Shows a tool call as a row with a small icon and a status title. The ToolCall overload builds
 * the title from the tool and its response, picks an icon, and passes both to the KeyedIcon
 * overload. The KeyedIcon and IconKey overloads each wrap their icon in a 16dp composable lambda,
 * dimmed to 70% when collapsed. They then call the lambda-based overload, which lays out the row
 * and the text.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import com.google.aiplugin.agents.tools.DynamicTool

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.icon.IconKey

@Composable
fun ToolIconAndTitle(
  toolCall: ComposeChunk.ToolCall<*>,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
) {
  val response = toolCall.response
  // Keyed on the response as well as the call, so the title changes from running to completed or
  // failed once a response arrives.
  val toolText = remember(toolCall, response) {
    val tool = toolCall.tool
    try {
      // DynamicTool instances get the raw args; every other tool gets parsedArgs.
      val args = if (tool is DynamicTool) {
        toolCall.args
      }
      else {
        toolCall.parsedArgs
      }

      getToolDisplayText(toolCall.tool, args, toolCall.response)
    }
    catch (e: Exception) {
      // Any exception while building the text falls back to the bare tool name, so the row still
      // renders.
      tool.name
    }
  }

  val tool = toolCall.tool
  // Tools without their own icon get the generic tool-calls icon.
  val icon = remember(tool) { tool.icon?.icon ?: KeyedIcon(AgentCoreIconsCompose.ToolCalls.generic) }
  ToolIconAndTitle(icon, toolText, collapsed, modifier = modifier, singleLine = singleLine)
}

/**
 * Picks one of three texts by response state: null gives the running text plus an ellipsis, and a
 * response starting with "Error: " gives "Failed " plus the running text. Any other response gives
 * the completed text. Args are cast unchecked to the tool's Args type.
 */
fun <Args> getToolDisplayText(tool: Tool<Args>, args: Any, response: String?): String {
  return if (response != null) {
    if (response.startsWith("Error: ")) {
      "Failed " + withLowerCaseFirstCharIfApplicable(tool.getRunningDisplayText(args as Args))
    }
    else {
      tool.getCompletedDisplayText(args as Args)
    }
  }
  else {
    "${tool.getRunningDisplayText(args as Args)}…"
  }
}

/**
 * For example, "Reading file" becomes "reading file", while "IDE sync" stays as is because its
 * second character is uppercase. "A" becomes "a".
 */
private fun withLowerCaseFirstCharIfApplicable(s: String): String {
  val secondChar = s.getOrNull(1)
  if (secondChar != null && secondChar.isUpperCase()) {
    // Likely an abbreviation. Don't lowercase.
    return s
  }
  else if (s.isNotEmpty()) {
    return s[0].lowercaseChar() + s.substring(1)
  }
  else {
    return s;
  }
}

@Composable
fun ToolIconAndTitle(
  keyedIcon: KeyedIcon?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
) {
  ToolIconAndTitle(
    iconContent = keyedIcon?.let {
      {
        KnownIcon(
          it,
          modifier = Modifier.size(16.dp)
            .alpha(if (collapsed) 0.7f else 1f)
        )
      }
    },
    title = title,
    collapsed = collapsed,
    singleLine = singleLine,
    modifier = modifier,
  )
}

@Composable
fun ToolIconAndTitle(
  icon: IconKey?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
) {
  ToolIconAndTitle(
    iconContent = icon?.let {
      {
        Icon(
          it,
          contentDescription = null,
          modifier = Modifier.size(16.dp)
            .alpha(if (collapsed) 0.7f else 1f)
        )
      }
    },
    title = title,
    collapsed = collapsed,
    singleLine = singleLine,
    modifier = modifier,
  )
}

/**
 * Base overload that the other overloads reach; a null iconContent gives a text-only row.
 */
@VisibleForTesting
@Composable
fun ToolIconAndTitle(
  iconContent: @Composable (RowScope.() -> Unit)?,
  title: String,
  collapsed: Boolean,
  singleLine: Boolean,
  modifier: Modifier = Modifier,
) {
  // Clicks on the title row don't start a text selection.
  DisableSelection {
    Row(
      modifier = modifier.pointerHoverIcon(PointerIcon.Default, true),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.Top,
    ) {
      iconContent?.let {
        it()
      }

      val textStyle = Typography.medium()
      val textColor = if (collapsed) StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
      else JewelTheme.globalColors.text.normal

      // Offset the text to make it appear more centered
      val textModifier = if (iconContent != null) {
        val textDp = with(LocalDensity.current) { textStyle.fontSize.toDp() }
        // 8dp is half of the 16dp icon. With 13sp text at density 1: 8 − 6.5 − 1 = 0.5dp of top
        // padding. Larger fonts clamp to zero.
        val offsetPadding = 8.dp - (textDp / 2f) - 1.dp
        Modifier.padding(top = offsetPadding.coerceAtLeast(0.dp))
      }
      else {
        Modifier
      }

      Text(
        title,
        modifier = textModifier,
        color = textColor,
        overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        style = textStyle,
      )
    }
  }
}
