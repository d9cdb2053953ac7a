/*
 * Renders a list of conversation entries as a standalone HTML page or as plain or Markdown text,
 * for saving or sharing an agent session. Both exporters pick a start index with
 * findConversationStart, which counts user requests back from the end, and then walk the entries
 * in order, grouping consecutive non-user entries under one agent turn. The HTML path merges
 * adjacent code and text chunks, runs Markdown through commonmark, and renders tool calls as
 * collapsible blocks. Those blocks and code chunks are syntax-highlighted by collecting one result
 * from the project's highlighter and turning its span styles into inline CSS. Icons, avatars and
 * scaled image attachments are embedded as base64 PNG data URIs, so the page needs no external
 * files.
 */
package com.android.studio.ml.bot.commands

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.agents.tools.build.BuildStateProvider
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.studio.ml.bot.parse.guessToolResponseMimeType
import com.android.studio.ml.bot.permissions.getSwingIcon
import com.android.studio.ml.bot.ui.UserAvatarService
import com.android.studio.ml.bot.ui.compose.components.agent.getToolDisplayText
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.messages.HighlighterProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.computeToolCallText
import com.android.studio.ml.bot.ui.compose.timeline.shouldHideToolCall
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.studiobot.mimetype.displayName
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.argKlass
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.util.ui.ImageUtil
import icons.SmlIcons
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.jetbrains.jewel.foundation.code.MimeType
import org.xml.sax.InputSource
import kotlin.math.max
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Builds the whole HTML page in one StringBuilder. skipIcons drops avatars, skipColors prints code
 * chunks as plain pre blocks, and includeThoughts controls whether thought chunks and their toggle
 * are emitted at all. lastCount is passed to findConversationStart to limit the export to the last
 * lastCount user requests.
 */
fun getConversationAsHtml(
  project: Project,
  conversations: List<SmlConversation>,
  lastCount: Int,
  skipIcons: Boolean,
  skipColors: Boolean,
  includeThoughts: Boolean = true
): String {
  val html = StringBuilder()
  html.append(
    """
<!DOCTYPE html>
<html lang="en">
<head>
  <title>Agent Mode Conversation Log</title>
  <style>
    body { font-family: sans-serif; background-color: #f0f4f9; color: #3c4043; line-height: 1.5; }
    .container { max-width: 900px; margin: 0 auto; padding: 40px 20px; }
    .metadata { margin-bottom: 30px; font-size: 0.9em; color: #5f6368; }
    .metadata b { color: #3c4043; }
    .message-row { display: flex; margin-bottom: 24px; align-items: flex-start; }
    .avatar { width: 32px; height: 32px; border-radius: 50%; margin-right: 16px; flex-shrink: 0; }
    .message-container { flex-grow: 1; }
    .message { border-radius: 24px; padding: 16px 20px; }
    .user .message { background-color: transparent; }
    .agentmode .message { background-color: #ffffff; border: 1px solid #dadce0; box-shadow: 0 1px 2px 0 rgba(60,64,67,.30), 0 1px 3px 1px rgba(60,64,67,.15); display: flex; align-items: flex-start; }
    .agentmode-content { flex-grow: 1; }
    .thought-container { margin-bottom: 12px; margin-left: 20px; border-left: 2px solid #e8eaed; padding-left: 12px; }
    .thought-header { font-weight: bold; font-size: 0.85em; font-style: italic; color: #5f6368; cursor: pointer; outline: none; list-style: none; }
    .thought-header::-webkit-details-marker { display: none; }
    .thought { color: #70757a; font-size: 0.85em; font-style: italic; margin-top: 8px; }
    .tool-call { border: 1px solid #dadce0; border-radius: 12px; padding: 0 16px; margin: 12px 0; background-color: #ffffff; }
    .tool-call summary { cursor: pointer; font-weight: normal; display: flex; align-items: center; list-style: none; justify-content: space-between; padding: 12px 0; }
    .tool-call summary::-webkit-details-marker { display: none; }
    .tool-call-summary-content { display: flex; align-items: center; }
    .tool-call-summary-content svg { margin-right: 8px; }
    .tool-call .arrow-up { display: none; }
    .tool-call .arrow-down { display: block; }
    .tool-call[open] .arrow-up { display: block; }
    .tool-call[open] .arrow-down { display: none; }
    .attachments { margin-top: 12px; }
    pre { white-space: pre-wrap; word-wrap: break-word; background-color: #f8f9fa; padding: 12px; border-radius: 8px; border: 1px solid #e8eaed; font-size: 0.9em; margin: 12px 0; }
    h1 { color: #1f1f1f; margin-bottom: 8px; }
    p { margin: 0 0 12px 0; }
    p:last-child { margin-bottom: 0; }
    .thought-toggle { margin-bottom: 20px; display: flex; align-items: center; font-size: 0.9em; }
    .thought-toggle input { margin-right: 8px; }
    .container:has(#toggle-thoughts:not(:checked)) .thought-container { display: none; }
  </style>
</head>
<body>
<div class="container">
<h1>Agent Mode Conversation Log</h1>
<div class="metadata">
    """.trimIndent()
  )
  html.append("\n")
  // The metadata block is filled in between the opening div left by the template and the closing
  // div appended next.
  html.append(getMetadataHtml(project, conversations))
  html.append("\n</div>\n")
  if (includeThoughts) {
    // The checkbox starts unchecked, and the stylesheet rule using
    // :has(#toggle-thoughts:not(:checked)) hides every thought-container, so thoughts stay hidden
    // until the reader ticks the box.
    html.append("<div class=\"thought-toggle\">\n")
    html.append("  <input type=\"checkbox\" id=\"toggle-thoughts\">\n")
    html.append("  <label for=\"toggle-thoughts\">Include thoughts</label>\n")
    html.append("</div>\n")
  }
  val start = findConversationStart(lastCount, conversations)
  // Avatar rendering is wrapped so that any failure, such as the avatar service or icon painting
  // throwing, leaves an empty string and the export still completes without that avatar.
  val userIcon =
    try {
      createAvatarIcon(service<UserAvatarService>().userAvatar, "User Avatar")
    } catch (e: Throwable) {
      ""
    }
  val botIcon =
    try {
      createAvatarIcon(SmlIcons.BotAvatar, "Bot Avatar")
    } catch (_: Throwable) {
      ""
    }
  // The index is advanced manually because the agent branch consumes a whole run of non-user
  // entries, and the merge loops inside it also step i forward.
  var i = start
  while (i < conversations.size) {
    val conversation = conversations[i]
    if (isUser(conversation)) {
      html.append("<div class=\"message-row user\">\n")
      // In user rows the avatar sits beside the message box, while agent rows place it inside the
      // box at the line below.
      if (!skipIcons) html.append(userIcon)
      html.append("<div class=\"message-container\">\n")
      html.append("<div class=\"message\">\n")
      val text = conversation.getTextOrNull() ?: ""
      html.append(markdownToHtml(text))
      if (conversation is SmlConversation.Request && conversation.attachments.isNotEmpty()) {
        emitAttachments(html, conversation.attachments)
      }
      html.append("</div>\n</div>\n</div>\n")
      i++
    } else {
      html.append("<div class=\"message-row agentmode\">\n")
      html.append("<div class=\"message-container\">\n")
      html.append("<div class=\"message\">\n")
      // Pushes the bot avatar down 4px so it lines up with the first line of text inside the
      // bordered agent message box.
      if (!skipIcons) html.append(botIcon.replace("class=\"avatar\"", "class=\"avatar\" style=\"margin-top: 4px;\""))
      html.append("<div class=\"agentmode-content\">")
      // Every entry up to the next user request goes into this single agent row. The loop ends
      // with i on the next request or at the end of the list, so the outer loop resumes on a user
      // row.
      while (i < conversations.size && !isUser(conversations[i])) {
        val current = conversations[i]
        if (current is SmlConversation.ThoughtChunk) {
          if (includeThoughts) {
            val header = current.header
            var text = current.text
            // The regex tolerates surrounding whitespace, optional bold asterisks and one trailing
            // newline, ignoring case. For example, with header "Planning", the text
            // "**Planning**\nCheck the build" becomes "Check the build".
            if (!header.isNullOrBlank()) {
              // Remove the header if it's repeated at the start of the text
              val headerRegex =
                Regex(
                  """^\s*(\**\s*)?${Regex.escape(header)}(\s*\**)?\s*\n?""",
                  RegexOption.IGNORE_CASE,
                )
              text = headerRegex.replace(text, "")
            }
            // A thought with neither header nor remaining text produces no details element at all.
            if (text.isBlank() && header.isNullOrBlank()) {
              // skip
            } else {
              html.append("<details class=\"thought-container\">\n")
              html.append("<summary class=\"thought-header\">")
              if (!header.isNullOrBlank()) {
                html.append("Thought: ").append(markdownToHtml(header))
              } else {
                html.append("Thought")
              }
              html.append("</summary>\n")
              if (text.isNotBlank()) {
                html.append("<div class=\"thought\">\n")
                html.append(markdownToHtml(text))
                html.append("</div>\n")
              }
              html.append("</details>\n")
            }
          }
        } else if (current is SmlConversation.SummaryChunk) {
          // Summary chunks are not exported
        } else {
          // Runs of adjacent code chunks are concatenated with no separator into one block. The
          // language of the first chunk decides the highlighting for the whole run.
          if (current is SmlConversation.CodeChunk) {
            var text = current.getTextOrNull() ?: ""
            // The bound size - 1 guarantees i + 1 is a valid index. After the loop, i points at
            // the last merged chunk, and the i++ at the bottom moves past it.
            while (i < conversations.size - 1 && conversations[i + 1] is SmlConversation.CodeChunk) {
              ++i
              text += conversations[i].getTextOrNull() ?: ""
            }
            val code = text
            if (code.isNotBlank()) {
              // A chunk with no language, or skipColors set, is written as escaped plain text in a
              // pre block.
              if (current.language != null && !skipColors) {
                emitSyntaxHighlightedCode(html, code, current.language!!, project)
              } else {
                html.append("<pre>\n")
                html.appendText(code)
                html.append("\n</pre>\n")
              }
            }
          } else {
            var text = current.getTextOrNull() ?: ""
            // Adjacent text chunks are joined with a single space before Markdown conversion, so a
            // paragraph split across chunks renders as one.
            if (current is SmlConversation.TextChunk) {
              // Gather up consecutive text chunks
              while (i < conversations.size - 1 && conversations[i + 1] is SmlConversation.TextChunk) {
                ++i
                text += " " + (conversations[i].getTextOrNull() ?: "")
              }
            }
            if (text.isNotBlank()) {
              html.append(markdownToHtml(text))
            }
          }
        }

        // Tool chunks are handled after the text branch above, so any text such a chunk returns is
        // written before its tool block. A plain ToolCallChunk shows only build console output,
        // while chunks that carry a response get the full expandable call-and-response block.
        when (current) {
          is SmlConversation.ToolCallChunk -> emitToolCall(html, current.tool, current.toolHandler)
          is SmlConversation.ToolCallResponseChunk ->
            emitToolCallWithResponse(html, current.tool, current.args, current.response, project)
          is SmlConversation.RestoredToolCallChunk ->
            emitToolCallWithResponse(html, current.tool, current.args, current.response, project)
          else -> {}
        }
        // When a code or text run was merged, i already points at its last chunk, so this single
        // increment skips the whole run.
        i++
      }
      // Closes the agentmode-content, message, message-container and message-row divs opened for
      // this agent turn.
      html.append("</div>\n</div>\n</div>\n</div>\n")
    }
  }
  html.append("</div>\n</body>\n</html>")
  return html.toString()
}

/**
 * Tool calls whose name shouldHideToolCall accepts produce no output. For the rest, output appears
 * only when the handler is an active build, whose console characters are written escaped in a pre
 * block. Any other handler adds nothing.
 */
fun emitToolCall(sb: StringBuilder, tool: Tool<*>, toolHandler: ToolHandler) {
  if (shouldHideToolCall(tool.name)) {
    return
  }
  // If it's a build tool call, show the console output
  if (toolHandler is BuildStateProvider.Active) {
    sb.append("<pre>\n")
    for (c in toolHandler.consoleState.value) {
      sb.appendText(c)
    }
    sb.append("</pre>\n")
  }
}

/**
 * Escapes the five characters that are significant in HTML text and attribute values, so model
 * output and console text cannot inject markup.
 */
private fun StringBuilder.appendText(c: Char) {
  when (c) {
    '&' -> append("&amp;")
    '<' -> append("&lt;")
    '>' -> append("&gt;")
    '"' -> append("&quot;")
    '\'' -> append("&#39;")
    else -> append(c)
  }
}

private fun StringBuilder.appendText(string: String) {
  string.forEach { appendText(it) }
}

/**
 * Writes image attachments as inline thumbnails and local files as a plain "File:" line. An image
 * without a path and any other attachment kind are skipped.
 */
private fun emitAttachments(sb: StringBuilder, attachments: List<Attachment>) {
  sb.append("<div class=\"attachments\">")
  attachments.forEach { attachment ->
    if (attachment is ImageAttachment) {
      attachment.path?.let { path ->
        // Scale images down to at most 100 pixels
        var image = ImageIcon(path.toFile().path)
        // Scaling keeps the aspect ratio using integer division, with height checked first. For
        // example, 150x300 becomes 50x100, and 300x80 becomes 100x26.
        var w = image.iconWidth
        var h = image.iconHeight
        when {
          h > 100 -> {
            w = 100 * w / h
            h = 100
          }
          w > 100 -> {
            h = 100 * h / w
            w = 100
          }
        }
        // If scaling or encoding the image throws, the attachment falls back to a text placeholder
        // naming the file, and the remaining attachments are still emitted.
        try {
          image =
            ImageIcon(
              ImageUtil.scaleImage(image.image, w, h),
            )
          sb.append(createIconTag(image, path.toFile().name, null, w, h)).append("<br>")
        } catch (_: Exception) {
          sb.append("(Image attachment ${path.toFile()})<br>\n")
        }
      }
    } else if (attachment is LocalFileAttachment) {
      sb.append("File: ${attachment.path}<br>")
    }
  }
  sb.append("</div>")
}

/**
 * Writes code as a pre block with nested inline-styled spans taken from the highlighter's
 * annotated string. runBlocking blocks the calling thread until the highlight flow emits its first
 * value, and the predicate returns true so that first value is the only one used.
 */
private fun emitSyntaxHighlightedCode(
  sb: StringBuilder,
  code: String,
  language: com.android.tools.idea.studiobot.MimeType,
  project: Project,
) {
  val mimeType = MimeType(language.value)
  val scope = getCoroutineScope(project)
  val highlighter = HighlighterProvider.getHighlighter(project, scope)
  val highlightedCodeFlow = highlighter.highlight(code, mimeType)
  runBlocking {
    highlightedCodeFlow.first { annotatedString ->
      // Deduplicate, sort by start offset and group by start and end offsets
      val spans = annotatedString.spanStyles.toSet().sortedBy { it.start }
      // Grouping by start and by end lets the per-character loop look up in constant time which
      // spans open and close at each offset.
      val spanStylesByStart = spans.groupBy { it.start }
      val spanStylesByEnd = spans.groupBy { it.end }
      // The span covering the whole string, if any, supplies the default colors
      val defaultStyle = spanStylesByStart[0]?.firstOrNull { it.start == 0 && it.end == annotatedString.length }?.item
      // The span covering the whole string supplies the pre element's text color. Its background
      // is applied only under a dark theme, so light-theme exports keep the page's own pre
      // background.
      if (defaultStyle != null) {
        sb.append("<pre style=\"")
        sb.append("color: ${defaultStyle.color.toHtmlColor()};")
        if (!JBColor.isBright()) { // a dark theme
          sb.append("background-color: ${defaultStyle.background.toHtmlColor()};")
        }
        sb.append("\">\n")
      } else {
        sb.append("<pre>\n")
      }
      // For each character in the string, open spans where a span was opened, and close spans where
      // one was closed
      for (i in annotatedString.indices) {
        // Closing before opening at the same offset keeps spans that end where the next begins
        // from overlapping in the emitted tags.
        val endingSpanStyles = spanStylesByEnd[i] ?: emptyList()
        sb.append("</span>".repeat(endingSpanStyles.size))
        val startingSpanStyles = spanStylesByStart[i] ?: emptyList()
        startingSpanStyles.forEach { span ->
          sb.append("<span style=\"")
          val style = span.item
          // Skip the color if it's the default color or the same as the background
          if (style.color != defaultStyle?.color && style.color != style.background) {
            sb.append("color: ${style.color.toHtmlColor()};")
          }
          if (style.background != defaultStyle?.background) {
            sb.append("background-color: ${style.background.toHtmlColor()};")
          }
          if (style.fontStyle == FontStyle.Italic) {
            sb.append("font-style: italic;")
          }
          if (style.fontWeight != null) {
            sb.append("font-weight: ${style.fontWeight?.weight};")
          }
          if (style.fontSize != TextUnit.Unspecified) {
            sb.append("font-size: ${style.fontSize.toHtmlFontSize()};")
          }
          if (style.textDecoration == TextDecoration.Underline) {
            sb.append("text-decoration: underline;")
          }
          sb.append("\">")
        }
        // Each character is escaped individually, so highlighted code can contain angle brackets
        // and ampersands without breaking the markup.
        sb.appendText(annotatedString[i])
      }
      true
    }
  }
  sb.append("\n</pre>\n")
}

/**
 * Emits a collapsible details block for a tool call that has a response. The summary holds the
 * tool icon, the escaped display text and a chevron pair swapped by the tool-call[open] CSS rules.
 * The body shows the call rendered as Python and then the response.
 */
@Suppress("UnstableApiUsage")
private fun emitToolCallWithResponse(
  html: StringBuilder,
  tool: Tool<*>,
  args: Map<String, Any?>,
  response: Response,
  project: Project,
) {
  val toolName = tool.name
  if (shouldHideToolCall(toolName)) {
    return
  }
  html.append("<details class=\"tool-call\">\n")
  val text: String = getToolCallText(tool, args, response)
  // Icon and chevron rendering failures each fall back to an empty string, so the summary still
  // shows its text.
  val iconHtml =
    try {
      val icon = getIconForTool(tool)
      createIconTag(icon, "Call")
    } catch (e: Throwable) {
      ""
    }
  val toggleHtml =
    try {
      val downArrow = createIconTag(AllIcons.General.ChevronDown, "Expand", "arrow-down")
      val upArrow = createIconTag(AllIcons.General.ChevronUp, "Collapse", "arrow-up")
      downArrow + upArrow
    } catch (e: Throwable) {
      ""
    }
  html.append(
    "<summary><span style=\"display: flex; align-items: center;\">" +
      iconHtml +
      "&nbsp;",
  )
  html.appendText(text)
  html.append(
    "</span><span>" +
      toggleHtml +
      "</span></summary>\n",
  )
  html.append("<div style=\"padding-top: 12px; margin-left: 8px;\">\n")
  html.append("<b>Tool Call:</b>")
  // The call text from computeToolCallText is highlighted as Python, whatever the tool actually
  // is.
  emitSyntaxHighlightedCode(
    html,
    computeToolCallText(toolName, args),
    com.android.tools.idea.studiobot.MimeType.PYTHON,
    project,
  )
  html.append("<b>Response:</b>")
  val responseText = response.text()
  // The response is highlighted with the guessed MIME type when there is one. Otherwise, any text
  // that parses as a JSON object or as XML is highlighted accordingly. Anything else is escaped
  // inside pre and code tags.
  val mimeType = guessToolResponseMimeType(responseText, toolName, args)
  if (mimeType != null) {
    emitSyntaxHighlightedCode(html, responseText, mimeType, project)
  } else if (responseText.isJson()) {
    // Unknown mime type, but the response parses as JSON
    emitSyntaxHighlightedCode(html, responseText, com.android.tools.idea.studiobot.MimeType.JSON, project)
  } else if (responseText.isXml()) {
    // Unknown mime type, but the response parses as XML
    emitSyntaxHighlightedCode(html, responseText, com.android.tools.idea.studiobot.MimeType.XML, project)
  } else {
    // Unknown mime type: not highlighted
    html.append("<pre><code>")
    html.appendText(responseText)
    html.append("</code></pre>\n")
  }
  html.append("</div>\n")
  html.append("</details>\n")
}

/**
 * Produces a text log of the conversation. With markdown set, it adds a title and metadata, code
 * fences, quoted thoughts and two-space hard line breaks. Without it, it uses plain indentation: 2
 * spaces for text and 4 for code. Speaker labels are inferred from the previous entry kept in
 * prev.
 */
@Suppress("InternalGoogleOnly")
fun getConversationAsText(
  conversations: List<SmlConversation>,
  lastCount: Int,
  markdown: Boolean,
  project: Project? = null,
  includeThoughts: Boolean = true
): String {
  // Holds the last emitted entry. Skipped thought chunks never update it, so label decisions
  // ignore them.
  var prev: SmlConversation? = null
  val text =
    buildString {
      if (markdown) {
        append("# Agent Mode Conversation Log\n\n")
        append(getMetadataText(project, conversations)).append("\n")
      }
      val start = findConversationStart(lastCount, conversations)
      for (i in start..<conversations.size) {
        val conversation = conversations[i]
        if (conversation is SmlConversation.ThoughtChunk && !includeThoughts) {
          continue
        }
        // Label rules, traced: a request prints "You:" after a dashed separator. The first
        // verified text chunk after a non-verified entry prints "Verified Response:". Any other
        // entry that directly follows a request or a verified chunk prints "Agent:". Everything
        // else continues the current turn without a label.
        if (isUser(conversation)) {
          appendSeparator()
          append("You:")
          appendLineEnd(markdown)
        } else if (isVerified(conversation) && !isVerified(prev)) {
          if (markdown) append("✓ ")
          append("Verified Response:")
          appendLineEnd(markdown)
        } else if (isUser(prev) || isVerified(prev)) {
          // Not previously-appended as "Verified Response"
          append("Agent:")
          appendLineEnd(markdown)
        }

        // Emit the response text...
        val codeChunk = conversation as? SmlConversation.CodeChunk
        // The fence language comes from the chunk itself, or else from LanguageRecognizer, which
        // is given the previous code chunk's text as context. The name is lowercased after the
        // opening backticks, and the fence is left bare when neither source yields a language.
        if (markdown && codeChunk != null) {
          append("```")
          val text1 = codeChunk.text
          val prevText = (prev as? SmlConversation.CodeChunk)?.text
          val language = codeChunk.language ?: LanguageRecognizer().recognize(text1, prevText)
          language?.let { append(it.displayName().lowercase()) }
          append("\n")
        } else if (conversation is SmlConversation.ToolCallChunk) {
          // Arguments are printed one per line between the parentheses by emitArgs. With no
          // arguments, the parentheses stay empty.
          append("    Call: ${getToolCallText(conversation.tool, conversation.args, null)}(")
          emitArgs(this, conversation.args)
          append(")\n")
        } else if (conversation is SmlConversation.ToolCallResponseChunk ||
          conversation is SmlConversation.RestoredToolCallChunk) {
          // The two chunk kinds expose the same tool, args and response fields, so each is picked
          // out separately. The error branches cannot be reached because of the surrounding type
          // check.
          val tool =
            when (conversation) {
              is SmlConversation.ToolCallResponseChunk -> conversation.tool
              is SmlConversation.RestoredToolCallChunk -> conversation.tool
              else -> error("Unexpected chunk type ${conversation.javaClass}")
            }
          val args =
            when (conversation) {
              is SmlConversation.ToolCallResponseChunk -> conversation.args
              is SmlConversation.RestoredToolCallChunk -> conversation.args
              else -> error("Unexpected chunk type ${conversation.javaClass}")
            }
          val response =
            when (conversation) {
              is SmlConversation.ToolCallResponseChunk -> conversation.response
              is SmlConversation.RestoredToolCallChunk -> conversation.response
              else -> error("Unexpected chunk type ${conversation.javaClass}")
            }
          append("    ${getToolCallText(tool, args, response)}(")
          emitArgs(this, args)
          append(")\n")
          append("    Response: ${response.toTruncatedString()}\n")
        }
        // Entries without text still write one line, since splitting an empty string into lines
        // yields a single empty line.
        val text = conversation.getTextOrNull() ?: ""
        text.lines().forEach {
          val indent =
            if (markdown) {
              0
            } else if (isCode(conversation)) {
              4
            } else {
              2
            }
          append(" ".repeat(indent))
          // If it's a thought chunk, prefix with > to indicate it's a quote
          if (markdown && conversation is SmlConversation.ThoughtChunk) {
            append("> ")
          }
          append(it).append('\n')
        }
        // Closes the fence opened above for this code chunk, so each chunk in markdown mode gets
        // its own fenced block.
        if (markdown && codeChunk != null) {
          append("```\n")
        }
        // A request is framed by separators on both sides, and a verified chunk gets an extra line
        // break to set it apart from what follows.
        if (isUser(conversation)) {
          appendSeparator()
        } else if (isVerified(conversation)) {
          appendLineEnd(markdown)
        }
        prev = conversation
      }
    }
  return text
}

// Quotes the value on a single line, truncated to 50 characters
private fun Any?.toTruncatedString(): String {
  // Newlines become a literal backslash-n and other whitespace runs collapse to one space, so the
  // value fits on one line. Anything longer than 50 characters keeps 47 characters plus "...". For
  // example, a 60-character value prints as 47 characters, then ..., all inside quotes.
  val s = toString().replace("\n", "\\n").replace(Regex("\\s+"), " ")
  return "\"" +
    if (s.length > 50) {
      s.take(47) + "...\""
    } else {
      s + "\""
    }
}

/**
 * Formats the current local time as hours, minutes and seconds, followed by the weekday, month
 * name, day and year, using the default locale.
 */
private fun getTimestamp(): String {
  return LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) +
    " on " +
    LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy"))
}

/**
 * The model shown is taken from the first response chunk whose metadata carries a model id. The
 * Model line is omitted when no chunk has one.
 */
private fun getMetadataHtml(project: Project, conversations: List<SmlConversation>): String {
  val modelId =
    conversations
      .firstNotNullOfOrNull { (it as? SmlConversation.ResponseChunk)?.metadata?.modelId }
  val appInfo = ApplicationInfo.getInstance()
  return buildString {
    append("<p><b>Saved:</b> ${getTimestamp()}<br>\n")
    append("<b>Studio:</b> ${appInfo.fullVersion} (${appInfo.build})<br>\n")
    if (modelId != null) {
      append("<b>Model:</b> $modelId<br>\n")
    }
    append("<b>Project:</b> ${project.basePath}</p>")
  }
}

/**
 * Same fields as the HTML metadata, as plain lines. The project line is written only when a
 * project is given, since text export accepts a null project.
 */
private fun getMetadataText(project: Project?, conversations: List<SmlConversation>): String {
  val modelId =
    conversations
      .firstNotNullOfOrNull { (it as? SmlConversation.ResponseChunk)?.metadata?.modelId }
  val appInfo = ApplicationInfo.getInstance()
  return buildString {
    append("Saved: ${getTimestamp()}\n")
    append("Studio: ${appInfo.fullVersion} (${appInfo.build})\n")
    if (modelId != null) {
      append("Model: $modelId\n")
    }
    if (project != null) {
      append("Project: ${project.basePath}\n")
    }
  }
}

/**
 * Produces a multiline argument list. Each entry is indented 8 spaces, and 4 trailing spaces are
 * left so the caller's closing parenthesis lines up under "Call". An empty map adds nothing.
 */
private fun emitArgs(sb: StringBuilder, args: Map<String, Any?>) {
  if (args.isNotEmpty()) {
    sb.append("\n")
    args.forEach { (arg, value) ->
      sb.append("        $arg: ${value.toTruncatedString()}\n")
    }
    sb.append("    ")
  }
}

/**
 * Compose colors expose float channels, which are passed to the float constructor of AWT Color
 * before IntelliJ's ColorUtil converts them to an HTML color string.
 */
private fun Color.toHtmlColor(): String {
  return ColorUtil.toHtmlColor(java.awt.Color(red, green, blue, alpha))
}

/**
 * Builds the tool's typed argument object from the raw map by reflection on its argument class.
 */
@Suppress("UnstableApiUsage")
private fun <Args> Tool<Args>.parseArgs(args: Map<String, Any?>): Args {
  @Suppress("UNCHECKED_CAST")
  return ReflectionUtil.instantiateArgs(argKlass, args) as Args
}

/**
 * Tries to describe the call with typed arguments parsed from the map. If parsing or display
 * throws, it retries with the raw args object, and as a last resort returns the bare tool name, so
 * this never throws an Exception.
 */
fun <Args> getToolCallText(tool: Tool<Args>, args: Any, response: Response?): String {
  // Try the parsed args first; otherwise fall back on passing the raw args to getToolDisplayText
  if (args is Map<*, *>) {
    @Suppress("UNCHECKED_CAST")
    val typedArgs = args as? Map<String, Any?>
    if (typedArgs != null) {
      try {
        val parsedArgs = tool.parseArgs(typedArgs)
        try {
          return getToolDisplayText(tool, parsedArgs, response)
        } catch (e: Exception) {
        }
      } catch (e: Exception) {
      }
    }
  }
  return try {
    getToolDisplayText(tool, args, response)
  } catch (e: Exception) {
    tool.name
  }
}

/**
 * Tools without an icon, or whose icon getSwingIcon maps to null, fall back to the compile action
 * icon.
 */
private fun getIconForTool(tool: Tool<*>) = tool.icon?.let { getSwingIcon(it) } ?: AllIcons.Actions.Compile

/**
 * Appends the unit suffix to the numeric value, treating any unit that is neither em nor sp as
 * pixels.
 */
private fun TextUnit.toHtmlFontSize(): String {
  return "$value${
    when {
      isEm -> "em"
      isSp -> "sp"
      else -> "px"
    }
  }"
}

/**
 * Raw HTML in the Markdown is escaped rather than passed through. Only the first opening paragraph
 * tag and the final closing one are removed, so a single paragraph "hi" renders as "hi", while
 * multiple paragraphs keep their inner tags.
 */
private fun markdownToHtml(markdown: String): String {
  val parser = Parser.builder().build()
  val htmlRenderer = HtmlRenderer.builder().escapeHtml(true).build()
  val document = parser.parse(markdown)
  val html = htmlRenderer.render(document)
  // remove leading open tag and final close tag if present
  return html.removeSuffix("</p>\n").removePrefix("<p>")
}

/**
 * Returns the index of the lastCount-th user request counted back from the end. If there are fewer
 * requests, or lastCount is zero or negative, no match occurs and export starts at 0.
 * Int.MAX_VALUE means export everything, starting at the first request.
 */
private fun findConversationStart(lastCount: Int, conversations: List<SmlConversation>): Int {
  // Start at finding the point we want to start exporting from
  var start = 0
  if (lastCount < Int.MAX_VALUE) {
    var userMessages = 0
    // For example, with requests at indices 0, 4 and 9 and lastCount 2, the scan counts 9, then 4,
    // and returns 4.
    for (i in conversations.size - 1 downTo 0) {
      if (isUser(conversations[i])) {
        userMessages++
        if (userMessages == lastCount) {
          start = i
          break
        }
      }
    }
  } else {
    // Start at the first user message
    start = max(0, conversations.size - lastCount)
    for (i in start..<conversations.size) {
      if (isUser(conversations[i])) {
        start = i
        break
      }
    }
  }
  return start
}

/**
 * Only request entries count as the user's turn. Every other entry kind is treated as agent
 * output.
 */
private fun isUser(conversation: SmlConversation?) = conversation is SmlConversation.Request

private fun isCode(conversation: SmlConversation?) = conversation is SmlConversation.CodeChunk

/**
 * A verified response is a text chunk whose verified flag is set. A null entry is never verified.
 */
private fun isVerified(conversation: SmlConversation?) =
  conversation is SmlConversation.TextChunk && conversation.verified

/**
 * Writes a line of 80 dashes used to frame user turns in the text export.
 */
private fun StringBuilder.appendSeparator() {
  append("-".repeat(80)).append('\n')
}

/**
 * Returns the text of a response chunk when it is not null, otherwise the text of a request, and
 * null for anything else.
 */
private fun SmlConversation.getTextOrNull(): String? {
  (this as? SmlConversation.ResponseChunk)?.text?.let {
    // Response chunk
    return it
  }
  // Prompt
  return (this as? SmlConversation.Request)?.text
}

private fun createAvatarIcon(icon: Icon, alt: String): String = createIconTag(icon, alt, "avatar")

// Embeds the icon as an img tag with base64 PNG data
private fun createIconTag(
  icon: Icon,
  alt: String,
  cssClass: String? = null,
  width: Int? = null,
  height: Int? = null,
): String {
  // The icon is painted at its own size into an ARGB buffer, so transparency survives the PNG
  // encoding. The width and height arguments only set the tag's display attributes.
  val bufferedImage = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
  icon.paintIcon(null, bufferedImage.graphics, 0, 0)
  val byteArrayOutputStream = ByteArrayOutputStream()
  ImageIO.write(bufferedImage, "PNG", byteArrayOutputStream)
  val bytes = byteArrayOutputStream.toByteArray()
  val base64 = Base64.getEncoder().encodeToString(bytes)
  val sb = StringBuilder()
  sb.append("<img src=\"data:image/png;base64,$base64\" alt=\"$alt\"")
  if (cssClass != null) {
    sb.append(" class=\"$cssClass\"")
  }
  if (width != null) {
    sb.append(" width=\"$width\"")
  }
  if (height != null) {
    sb.append(" height=\"$height\"")
  }
  sb.append(">")
  return sb.toString()
}

private fun String.isJson(): Boolean {
  return try {
    // Only input that Gson reads as a JSON object counts. Arrays, scalars and parse errors all
    // yield false.
    Gson().fromJson(this, JsonObject::class.java) != null
  } catch (_: Exception) {
    false
  }
}

private fun String.isXml(): Boolean {
  return try {
    val factory = DocumentBuilderFactory.newInstance()
    // Don't resolve external entities or DTDs of untrusted content
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    factory.isXIncludeAware = false
    factory.isExpandEntityReferences = false
    val builder = factory.newDocumentBuilder()
    // Any well-formed XML document returns true, and any parse or configuration exception returns
    // false. A new factory is configured on every call.
    builder.parse(InputSource(StringReader(this)))
    true
  } catch (_: Exception) {
    false
  }
}

/**
 * In Markdown, two trailing spaces before the newline force a hard line break, so labels stay on
 * their own line when rendered.
 */
private fun StringBuilder.appendLineEnd(markdown: Boolean) {
  if (markdown) append("  ")
  append("\n")
}
