/*
 * Renders one agent tool call in the chat timeline as a collapsible card. The card has a header
 * with an icon, a readable description and an expand or collapse button, and a body that shows the
 * call in function-call form followed by the tool's response. DefaultToolCall owns the collapsed
 * flag, which starts true. It passes the flag to ToolHeader, which flips it through a callback,
 * and to ToolContent, which shows or hides the body. computeToolCallText and toValueString build
 * the call text, getMimeType picks the response's highlighting language, and ContentPart draws
 * each titled section.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.android.tools.idea.studiobot.MimeType as StudioBotMimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.android.tools.idea.studiobot.mimetype.fromMarkdownLanguageName
import com.google.aiplugin.agents.McpToolWrapper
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

import icons.SmlIconsCompose

import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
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
fun DefaultToolCall(toolCall: ComposeChunk.ToolCall<*>) = ToolCallContainer(contentPadding = PaddingValues(0.dp)) {
  Column(Modifier.fillMaxWidth()) {
    // The flag is remembered per composition, so each card keeps its own expanded state only while
    // it stays composed.
    var isContentCollapsed by remember { mutableStateOf(true) }

    ToolHeader(
      toolCall = toolCall,
      isContentCollapsed = isContentCollapsed,
      onCollapseClick = { collapsed -> isContentCollapsed = collapsed },
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 6.dp)
        .padding(top = 4.dp, bottom = 4.dp)
    )

    // The divider fades between alpha 0 and 1 instead of leaving the composition, so the header's
    // height never jumps when the card is toggled.
    val headerDividerAlpha by animateFloatAsState(targetValue = if (isContentCollapsed) 0f else 1f)
    Divider(
      Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth().alpha(headerDividerAlpha),
      color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
      thickness = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderWidth
    )

    ToolContent(isCollapsed = isContentCollapsed, toolCall = toolCall)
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
    verticalAlignment = Alignment.CenterVertically,
    modifier = modifier
  ) {
    // Keyed on the whole tool call, so the text is recomputed only when a different call is shown.
    // Any exception from the tool's display text falls back to the bare tool name, including one
    // caused by arguments of the wrong type.
    val toolText = remember(toolCall) {
      try {
        getToolDisplayText(toolCall.tool, toolCall.parsedArgs)
      }
      catch (e: Exception) {
        toolCall.tool.name
      }
    }

    // Keyed on the tool alone, because the icon depends only on the tool's runtime class.
    val icon = remember(toolCall.tool) { getIconForTool(toolCall.tool) }

    Icon(
      key = icon,
      contentDescription = null,
      modifier = Modifier
        .padding(start = 2.dp)
    )
    Spacer(Modifier.width(4.dp))

    // weight(1f) gives the description all leftover width, which pushes the button to the row's
    // end.
    Text(
      text = toolText,
      style = Typography.medium(),
      modifier = Modifier.weight(1f)
    )

    Spacer(Modifier.width(8.dp))

    // The icon names the action a click will take: expand-all while collapsed, collapse-all while
    // expanded.
    val headerIcon = if (isContentCollapsed) AllIconsKeys.Actions.Expandall else AllIconsKeys.Actions.Collapseall
    // The click reports the negation of the current flag. The lambda is remembered on both inputs,
    // so it is rebuilt whenever the flag changes and never sends a stale value.
    IconActionButton(
      key = headerIcon,
      contentDescription = "Show Tool Call and Response",
      onClick = remember(onCollapseClick, isContentCollapsed) { { onCollapseClick(!isContentCollapsed) } },
      modifier = Modifier.requiredSize(24.dp),
      iconClass = headerIcon.iconClass
    )
  }
}

@Composable
private fun ToolContent(isCollapsed: Boolean, toolCall: ComposeChunk.ToolCall<*>) {
  CollapsibleContent(
    isCollapsed = isCollapsed,
    content = {
      Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Built once per tool call rather than on every recomposition of the body.
        val toolCallText = remember(toolCall) { computeToolCallText(toolCall) }
        // Python highlighting suits the "name(key = value)" keyword-argument form that
        // computeToolCallText produces.
        ContentPart(
          title = "Tool call",
          content = toolCallText,
          mimeType = MimeType.Known.PYTHON
        )
        // The second section and its divider appear only when the response is non-null. An empty
        // response still shows the section, which getMimeType then renders as plain text.
        toolCall.response?.let { response ->
          Spacer(Modifier.height(6.dp))
          Divider(
            Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor
          )
          Spacer(Modifier.height(6.dp))
          ContentPart("Response", response, toolCall.getMimeType())
        }
      }
    }
  )
}

@Composable
private fun ContentPart(title: String, content: String, mimeType: MimeType?) {
  Column(Modifier.padding(horizontal = 6.dp)) {
    Text(
      title,
      style = Typography.medium(),
      color = JewelTheme.globalColors.text.info
    )
    Spacer(Modifier.height(6.dp))
    HorizontallyScrollableContainer(Modifier.fillMaxWidth()) {
      if (mimeType != null) {
        val highlighter = LocalCodeHighlighter.current
        // Until the highlighter's flow first emits, the raw content is shown unstyled, so the
        // block is never blank while highlighting runs.
        val highlightedCode by highlighter.highlight(content, mimeType).collectAsState(initial = AnnotatedString(content))
        Text(
          text = highlightedCode,
          style = JewelTheme.editorTextStyle,
          modifier = Modifier
            // Keep the highlighted code out of the focus traversal.
            .focusProperties { canFocus = false }
            // Show the default pointer over the whole text, descendants included.
            .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
        )
      }
      else {
        // removeSuffix drops a single trailing newline only, so any other blank lines at the end
        // remain.
        val trimmedContent = remember(content) { content.removeSuffix("\n") }
        Text(
          text = trimmedContent,
          style = JewelTheme.editorTextStyle
        )
      }
    }
  }
}

/**
 * For tool "grep" with args {pattern: "foo", limit: 3}, the result is "grep(", then "  pattern =
 * \"foo\",", then "  limit = 3", then ")", each on its own line. With no args the result is just
 * "grep()".
 */
private fun computeToolCallText(chunk: ComposeChunk.ToolCall<*>): String {
  val toolName = chunk.tool.name
  val args = chunk.args

  if (args.isEmpty()) {
    return "$toolName()"
  }

  return buildString {
    append(toolName)
    append("(\n")
    // The separator starts every argument after the first on a new line with two spaces of indent.
    // The "  " appended before the list gives the first argument the same indent.
    val argumentsText = args.entries.joinToString(",\n  ") { (key, value) ->
      "$key = ${value.toValueString()}"
    }
    append("  ")
    append(argumentsText)
    append("\n)")
  }
}

/**
 * Strings are wrapped in quotes without escaping any quotes inside them. Lists recurse, so
 * listOf("a", null, 2) becomes ["a", null, 2]. Every other value, maps included, uses its own
 * toString.
 */
fun Any?.toValueString(): String {
  return when (this) {
    null -> "null"
    is String -> "\"$this\""
    is List<*> -> "[${this.joinToString(", ") { it.toValueString() }}]"
    else -> this.toString()
  }
}

/**
 * A null result makes ContentPart render plain text, and a null or blank response always yields
 * null. Otherwise rules based on the tool name run first, and a JSON shape check is the fallback
 * for every tool.
 */
private fun ComposeChunk.ToolCall<*>.getMimeType(): MimeType? {
  val response = this.response
  if (response.isNullOrBlank()) {
    return null
  }

  when (tool.name) {
    "get_code" -> {
      // The argument's string form is tried first as a Markdown language name and then as a file
      // extension. If neither matches, the JSON check below still runs.
      val clientLanguage = args["clientLanguages"]?.toString()
      if (clientLanguage != null) {
        val mimeType = StudioBotMimeType.fromMarkdownLanguageName(clientLanguage)
                       ?: StudioBotMimeType.fromExtension(clientLanguage)
        if (mimeType != null) {
          return MimeType(mimeType)
        }
      }
    }
    "read_file", "write_file" -> {
      val path = args["absolutePath"]?.toString()
      // For a path with no dot, substringAfterLast returns the whole path, so the whole path is
      // looked up as an extension. A missing path is looked up as "".
      val extension = path?.substringAfterLast(".") ?: ""
      val mimeType = StudioBotMimeType.fromExtension(extension)
      if (mimeType != null) {
        return MimeType(mimeType)
      }
    }
  }

  // Only the first and last characters are checked and nothing is parsed. Because the response is
  // not trimmed, leading or trailing whitespace causes JSON to be missed.
  if ((response.startsWith("{") && response.endsWith("}")) || (response.startsWith("[") && response.endsWith("]"))) {
    return MimeType.Known.JSON
  }

  return null
}

/**
 * The first matching branch wins, and every tool not listed gets the generic icon.
 */
private fun getIconForTool(tool: Tool<*>): IntelliJIconKey {
  return when (tool) {
    is ReadFileTool -> AllIconsKeys.Actions.Preview
    is ReadUrlTool -> AllIconsKeys.General.Web
    is WriteFileTool, is ReplaceTextTool -> AllIconsKeys.Actions.Edit
    is FindFilesTool,
    is GrepTool,
    is ListFilesTool,
    is ResolveSymbolTool,
    is FindUsagesTool,
    is ListDeclarationsInDirectoryTool -> AllIconsKeys.Actions.Search
    is AnalyzeCurrentFileTool -> AllIconsKeys.Actions.DependencyAnalyzer
    is GitTool, is ListVcsRootsTool -> AllIconsKeys.Vcs.Branch
    is McpToolWrapper -> AllIconsKeys.Webreferences.Server
    else -> SmlIconsCompose.ToolCalls.generic
  }
}

// Casts the untyped parsed arguments to the tool's own argument type.
private fun <Args : Any> getToolDisplayText(
  tool: Tool<Args>,
  args: Any?,
): String {
  // Because of type erasure, the cast is not checked when it runs. An argument of the wrong type
  // therefore fails inside getDisplayText, and ToolHeader catches that failure.
  return tool.getDisplayText(args as Args)
}
