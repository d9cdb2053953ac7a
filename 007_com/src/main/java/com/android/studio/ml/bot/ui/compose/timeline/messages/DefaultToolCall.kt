/*
 * Renders one agent tool call in the chat timeline as a collapsible card. DefaultToolCall owns the
 * collapsed flag, which starts as true, and passes it down. ToolHeader shows an icon picked by
 * tool type, a display text and a toggle button that reports the flipped flag back up. ToolContent
 * shows the call, formatted as name(args), and the response once there is one, inside
 * CollapsibleContent. Text derived from the call is remembered per tool call object, so it is
 * rebuilt only when that object changes.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.analyze.AnalyzeCurrentFileTool
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.read.ReadUrlTool
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.FindUsagesTool
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.search.ListDeclarationsInDirectoryTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.search.ResolveSymbolTool
import com.google.aiplugin.agents.tools.vcs.GitTool
import com.google.aiplugin.agents.tools.vcs.ListVcsRootsTool
import com.google.aiplugin.agents.tools.write.ReplaceTextTool
import com.google.aiplugin.agents.tools.write.WriteFileTool
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
internal fun DefaultToolCall(toolCall: ComposeChunk.ToolCall<*>) {
  ToolCallContainer(contentPadding = PaddingValues(0.dp)) {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The flag lives here so that the header and the content read the same value. remember keeps
      // it across recompositions, but it goes back to collapsed if this composable leaves the
      // composition.
      var isContentCollapsed by remember { mutableStateOf(true) }
      ToolHeader(
        toolCall = toolCall,
        isContentCollapsed = isContentCollapsed,
        onCollapseClick = { isContentCollapsed = it },
        modifier =
          Modifier.fillMaxWidth().padding(horizontal = 6.dp).padding(top = 4.dp, bottom = 4.dp),
      )
      // Alpha animates toward 1 when the card expands and back to 0 when it collapses. Because
      // only alpha changes, the divider keeps its space in the layout while it fades.
      val headerDividerAlpha by
        animateFloatAsState(targetValue = if (isContentCollapsed) 0f else 1f)
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth().alpha(headerDividerAlpha),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
        thickness = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderWidth,
      )
      ToolContent(isContentCollapsed, toolCall)
    }
  }
}

@Composable
private fun ToolHeader(
  toolCall: ComposeChunk.ToolCall<*>,
  isContentCollapsed: Boolean,
  onCollapseClick: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Keyed on toolCall, so a new call object rebuilds the header text.
    val toolText =
      remember(toolCall) {
        // Falls back to the plain tool name when the display text can't be built
        try {
          // The unchecked cast in getToolDisplayText does not check the type at runtime. An args
          // value of the wrong type fails inside getDisplayText, and the catch below then picks
          // the tool name instead.
          getToolDisplayText(toolCall.tool, toolCall.parsedArgs)
        } catch (ex: Exception) {
          toolCall.tool.name
        }
      }
    Icon(
      key = remember(toolCall.tool) { getIconForTool(toolCall.tool) },
      contentDescription = null,
      modifier = Modifier.padding(start = 2.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text(
      text = toolText,
      modifier = Modifier.weight(1f),
      style = Typography.medium(),
    )
    Spacer(Modifier.width(8.dp))
    // The button shows the expand icon while collapsed and the collapse icon while expanded.
    val iconKey =
      if (isContentCollapsed) {
        AllIconsKeys.Actions.Expandall
      } else {
        AllIconsKeys.Actions.Collapseall
      }
    // The negated current flag is passed up, and DefaultToolCall stores it. This gives the
    // recomposition that swaps the icon.
    IconActionButton(
      key = iconKey,
      contentDescription = "Show Tool Call and Response",
      onClick = { onCollapseClick(!isContentCollapsed) },
      modifier = Modifier.requiredSize(24.dp),
      iconClass = iconKey.iconClass,
    )
  }
}

@Composable
private fun ToolContent(isCollapsed: Boolean, toolCall: ComposeChunk.ToolCall<*>) {
  CollapsibleContent(isCollapsed = isCollapsed) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // For example, a tool named grep with args pattern=foo and path=src gives "grep(\n  pattern:
      // foo,\n  path: src\n)".
      val toolCallText = remember(toolCall) { computeToolCallText(toolCall) }
      ContentPart(title = "Tool call", content = toolCallText)
      val response = toolCall.response
      // The response section and its divider appear only when response is non-null, so an empty
      // string still shows an empty Response part.
      if (response != null) {
        Spacer(Modifier.height(6.dp))
        Divider(
          orientation = Orientation.Horizontal,
          modifier = Modifier.fillMaxWidth(),
          color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
        )
        Spacer(Modifier.height(6.dp))
        ContentPart(title = "Response", content = response)
      }
    }
  }
}

@Composable
private fun ContentPart(title: String, content: String) {
  Column(
    modifier = Modifier.padding(horizontal = 6.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      text = title,
      color = JewelTheme.globalColors.text.info,
      style = Typography.medium(),
    )
    Spacer(Modifier.height(6.dp))
    // The text sits in a horizontal scroller, so long lines scroll sideways instead of wrapping.
    HorizontallyScrollableContainer(modifier = Modifier.fillMaxWidth()) {
      // removeSuffix drops only one trailing newline, so "ok\n\n" becomes "ok\n".
      val text = remember(content) { content.removeSuffix("\n") }
      Text(text = text, style = JewelTheme.editorTextStyle)
    }
  }
}

/**
 * Arguments come out in the map's iteration order, one per line, indented by two spaces. With no
 * args the result is "name(\n  \n)".
 */
private fun computeToolCallText(chunk: ComposeChunk.ToolCall<*>): String {
  return chunk.tool.name +
    "(\n  " +
    chunk.args.entries.joinToString(separator = ",\n  ") { (name, value) -> "$name: $value" } +
    "\n)"
}

private fun getIconForTool(tool: Tool<*>): IntelliJIconKey {
  // The first matching branch wins, so tools of one category share an icon. Any tool type not
  // listed gets the Compile icon.
  return when (tool) {
    is ReadFileTool -> AllIconsKeys.Actions.Preview
    is ReadUrlTool -> AllIconsKeys.General.Web
    is WriteFileTool,
    is ReplaceTextTool -> AllIconsKeys.Actions.Edit
    is FindFilesTool,
    is GrepTool,
    is ListFilesTool,
    is ResolveSymbolTool,
    is FindUsagesTool,
    is ListDeclarationsInDirectoryTool -> AllIconsKeys.Actions.Search
    is AnalyzeCurrentFileTool -> AllIconsKeys.Actions.DependencyAnalyzer
    is GitTool,
    is ListVcsRootsTool -> AllIconsKeys.Vcs.Branch
    else -> AllIconsKeys.Actions.Compile
  }
}

/**
 * Args is erased at runtime, so this cast never fails by itself. A wrong type shows up only when
 * getDisplayText uses the value, and ToolHeader's try/catch handles that.
 */
@Suppress("UNCHECKED_CAST")
private fun <Args : Any> getToolDisplayText(tool: Tool<Args>, args: Any?): String {
  return tool.getDisplayText(args as Args)
}
