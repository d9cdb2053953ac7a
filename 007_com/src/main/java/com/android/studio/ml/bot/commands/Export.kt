/*
 * Turns a list of conversation entries into either a standalone HTML page or a plain-text or
 * Markdown transcript. Both exporters pick a start index with findConversationStart and then walk
 * the list once. Each Request is treated as a user turn, and the non-request chunks that follow
 * are treated as the reply. The HTML path renders Markdown through commonmark, escapes raw text
 * itself, and inlines every image (avatars, tool icons, chevrons, attachments) as base64 PNG data
 * URIs, so the page needs no other files. The text path tracks the previous entry to decide when
 * to write speaker headers.
 */
package com.android.studio.ml.bot.commands

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.agents.tools.build.BuildStateProvider
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.studio.ml.bot.ui.UserAvatarService
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.messages.HighlighterProvider
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.studiobot.mimetype.displayName
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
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
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.ColorUtil
import com.intellij.util.ui.ImageUtil
import icons.SmlIcons
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon
import kotlin.math.max
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.jetbrains.jewel.foundation.code.MimeType

/**
 * Returns a full HTML document: a fixed style sheet and save time, then one row per Request and
 * one row per run of non-request chunks. skipIcons removes only the avatars; tool icons and
 * attachment previews are still embedded. skipColors makes code chunks render as escaped plain pre
 * blocks instead of going through the highlighter.
 */
fun getConversationAsHtml(
    project: Project,
    conversations: List<SmlConversation>,
    lastCount: Int,
    skipIcons: Boolean,
    skipColors: Boolean,
): String {
  val sb = StringBuilder()
  // The style sheet uses the open state of the tool-call details element to show one chevron and
  // hide the other. For that to work, emitToolCallWithResponse must emit both chevrons with the
  // arrow-down and arrow-up classes.
  sb.append(
    """
      <html>
      <head>
        <title>Gemini Conversation Log</title>
        <style>
          body { font-family: sans-serif; background-color: #f0f4f9; color: #3c4043; }
          .thought { color: #777777; }
          .container { max-width: 800px; margin: 0 auto; padding: 20px; }
          .message-row { display: flex; margin-bottom: 12px; align-items: flex-start; }
          .avatar { width: 32px; height: 32px; border-radius: 50%; margin-right: 15px; }
          .message-container { flex-grow: 1; }
          .message { border-radius: 18px; padding: 12px 16px 12px 16px; }
          .user .message { }
          .gemini .message { background-color: #ffffff; border: 1px solid #e0e0e0; display: flex; align-items: flex-start; }
          .tool-call { border: 1px solid #4285f4; border-radius: 12px; padding: 12px 16px; margin-top: 10px; margin-bottom: 10px; }
          .tool-call summary { cursor: pointer; font-weight: normal; display: flex; align-items: center; list-style: none; justify-content: space-between; }
          .tool-call summary::-webkit-details-marker { display: none; }
          .tool-call-summary-content { display: flex; align-items: center; }
          .tool-call-summary-content svg { margin-right: 8px; }
          .tool-call .arrow-up { display: none; }
          .tool-call .arrow-down { display: block; }
          .tool-call[open] .arrow-up { display: block; }
          .tool-call[open] .arrow-down { display: none; }
          .attachments { margin-top: 10px; }
          pre { white-space: pre-wrap; word-wrap: break-word; background-color: #f5f5f5; padding: 10px; border-radius: 5px; }
          h1 { color: #1f1f1f; }
          p { margin: 0; }
        </style>
      </head>
      <body>
        <div class="container">
          <h1>Gemini Conversation Log</h1>
          <p style="margin-bottom: 20px;">Saved: ${getTimestamp()}</p>
      """
      .trimIndent())
  val start = findConversationStart(lastCount, conversations)
  // Both avatar tags are encoded once and reused for every row, even when skipIcons leaves them
  // out.
  val appService = service<UserAvatarService>()
  val userIcon = createAvatarIcon(appService.userAvatar, "User Avatar")
  val botIcon = createAvatarIcon(SmlIcons.BotAvatar, "Bot Avatar")
  // i is advanced by hand because the reply branch can consume several entries in one pass.
  var i = start
  while (i < conversations.size) {
    val message = conversations[i]
    if (message.isUser()) {
      sb.append("<div class=\"message-row user\">\n")
      if (!skipIcons) {
        sb.append(userIcon)
      }
      sb.append("<div class=\"message-container\">\n")
      sb.append("<div class=\"message\">\n")
      val text = message.getTextOrNull() ?: ""
      sb.append(markdownToHtml(text))
      // Attachments are only read from Request entries, and they are placed after the text inside
      // the same bubble.
      if (message is SmlConversation.Request && message.attachments.isNotEmpty()) {
        emitAttachments(sb, message.attachments)
      }
      // Closes message, message-container and message-row; the reply branch closes one more div
      // for its inner content wrapper.
      sb.append("</div>\n</div>\n</div>\n")
      i++
    } else {
      sb.append("<div class=\"message-row gemini\">\n")
      sb.append("<div class=\"message-container\">\n")
      sb.append("<div class=\"message\">\n")
      if (!skipIcons) {
        sb.append(botIcon)
      }
      sb.append("<div>")
      // Gathers every chunk up to the next Request into this one bubble, so text, code and tool
      // calls from one reply render as a single message. The loop stops with i on that Request,
      // which the outer loop then handles.
      while (i < conversations.size) {
        val currentMessage = conversations[i]
        if (!currentMessage.isUser()) {
          // Thought chunks add no text, but they still fall through to the tool-call checks below.
          if (currentMessage !is SmlConversation.ThoughtChunk) {
            if (currentMessage is SmlConversation.CodeChunk) {
              val code = currentMessage.getTextOrNull() ?: ""
              if (code.isNotBlank()) {
                val language = currentMessage.language
                // A code chunk with no language, or any code chunk when skipColors is set, is
                // shown as escaped plain text.
                if (language != null && !skipColors) {
                  emitSyntaxHighlightedCode(sb, code, language.mimeType, project)
                } else {
                  sb.append("<pre>\n")
                  sb.appendText(code)
                  sb.append("\n</pre>\n")
                }
              }
            } else {
              var str = currentMessage.getTextOrNull() ?: ""
              if (currentMessage is SmlConversation.TextChunk) {
                // Consecutive text chunks are joined into a single paragraph.
                while (i < conversations.size - 1 && conversations[i + 1] is SmlConversation.TextChunk) {
                  str += " " + conversations[++i].getTextOrNull().orEmpty()
                }
              }
              if (str.isNotBlank()) {
                sb.append(markdownToHtml(str))
              }
            }
          }
          // Tool output follows any text the chunk carried. A ToolCallChunk only shows build
          // console output, while both response kinds render the collapsible call-and-response
          // block.
          if (currentMessage is SmlConversation.ToolCallChunk) {
            emitToolCall(sb, currentMessage.tool, currentMessage.toolHandler, currentMessage.args)
          } else if (currentMessage is SmlConversation.ToolCallResponseChunk) {
            emitToolCallWithResponse(sb, currentMessage.tool, currentMessage.args, currentMessage.response)
          } else if (currentMessage is SmlConversation.ToolCallWithResponseChunk) {
            emitToolCallWithResponse(sb, currentMessage.tool, currentMessage.args, currentMessage.response)
          }
          i++
        } else {
          break
        }
      }
      sb.append("</div>\n</div>\n</div>\n</div>\n")
    }
  }
  sb.append("  </div>\n</body>\n</html>")
  return sb.toString()
}

/**
 * Writes output only when the handler is an active build state provider; for any other handler it
 * appends nothing. Each console entry is escaped from its toString, and all entries are joined
 * without separators inside one pre block.
 */
fun emitToolCall(sb: StringBuilder, tool: Tool<*>, toolHandler: ToolHandler, args: Map<String, Any>) {
  if (toolHandler is BuildStateProvider.Active) {
    sb.append("<pre>\n")
    toolHandler.consoleState.value.forEach { sb.appendText(it.toString()) }
    sb.append("</pre>\n")
  }
}

/**
 * Escapes only the characters that matter between tags; values placed inside attributes go through
 * escapeHtml, which also covers quotes and the greater-than sign.
 */
private fun StringBuilder.appendText(string: String) {
  for (c in string) {
    when (c) {
      '<' -> append("&lt;")
      '&' -> append("&amp;")
      else -> append(c)
    }
  }
}

private fun String.escapeHtml(): String = buildString {
  for (c in this@escapeHtml) {
    when (c) {
      '<' -> append("&lt;")
      '>' -> append("&gt;")
      '&' -> append("&amp;")
      '"' -> append("&quot;")
      '\'' -> append("&#39;")
      else -> append(c)
    }
  }
}

/**
 * An image attachment with a path is loaded from disk, scaled and embedded, followed by a line
 * break. A local file attachment is listed by its escaped path, and other attachment kinds are
 * skipped.
 */
private fun emitAttachments(sb: StringBuilder, attachments: List<Attachment>) {
  sb.append("<div class=\"attachments\">")
  for (attachment in attachments) {
    when (attachment) {
      is ImageAttachment -> {
        attachment.path?.let { path ->
          val icon = ImageIcon(path.toFile().path)
          var width = icon.iconWidth
          var height = icon.iconHeight
          // Height over 100 is capped first, otherwise width over 100; the other side scales with
          // integer division. Example: 50x300 becomes 16x100, and 300x50 becomes 100x16.
          if (height > 100) {
            width = width * 100 / height
            height = 100
          } else if (width > 100) {
            height = height * 100 / width
            width = 100
          }
          // The image is rescaled to the computed size, and the same width and height are written
          // as img attributes; the alt text is the file name.
          sb.append(createIconTag(ImageIcon(ImageUtil.scaleImage(icon.image, width, height)), path.toFile().name, width = width, height = height)).append("<br>")
        }
      }
      is LocalFileAttachment -> {
        sb.append("File: ${attachment.path.toString().escapeHtml()}<br>")
      }
      else -> {}
    }
  }
  sb.append("</div>")
}

/**
 * Blocks the calling thread with runBlocking until the highlighter's flow emits, then renders only
 * that first result. The highlighter is obtained with the project's coroutine scope.
 */
private fun emitSyntaxHighlightedCode(sb: StringBuilder, code: String, language: String, project: Project) {
  val mimeType = MimeType(language)
  val highlighter = HighlighterProvider.getHighlighter(project, getCoroutineScope(project))
  val flow = highlighter.highlight(code, mimeType)
  runBlocking {
    // Only the first highlighted result is rendered.
    flow.first { highlighted ->
      val text = highlighted.text
      sb.append("<pre>\n")
      var pos = 0
      // Spans are sorted by start, and a span that begins before the previous one ended is
      // skipped, so tags never interleave. Example: spans 0–5, 3–8 and 10–12 produce a span for
      // 0–5, plain text for 5–10, a span for 10–12, then the rest.
      for (range in highlighted.spanStyles.sortedBy { it.start }) {
        if (range.start < pos) continue
        sb.appendText(text.substring(pos, range.start))
        val style = range.item
        sb.append("<span style=\"")
        // Only specified properties are written, so a span with neither gets an empty style
        // attribute.
        if (style.color != Color.Unspecified) sb.append("color: ${style.color.toHtmlColor()};")
        if (style.fontSize != TextUnit.Unspecified) sb.append("font-size: ${style.fontSize.toHtmlFontSize()};")
        sb.append("\">")
        sb.appendText(text.substring(range.start, range.end))
        sb.append("</span>")
        pos = range.end
      }
      sb.appendText(text.substring(pos))
      // Returning true makes first accept this emission and stop collecting.
      true
    }
  }
  sb.append("\n</pre>\n")
}

/**
 * Renders a collapsible details element. Its summary shows the tool icon, the display text and
 * both chevrons. Its body lists the call as the tool name with one key = value line per argument,
 * followed by the response. Keys and the tool name are fully escaped; argument values and the
 * response go through appendText.
 */
private fun emitToolCallWithResponse(
  sb: StringBuilder,
  tool: Tool<*>,
  args: Map<String, Any>,
  response: String,
) {
  sb.append("<details class=\"tool-call\">\n")
  val displayText = tool.getToolDisplayText(args).toString().escapeHtml()
  val iconTag = createIconTag(tool.swingIcon, "Call")
  val arrowDownIcon = createIconTag(AllIcons.General.ChevronDown, "Expand", "arrow-down")
  val arrowUpIcon = createIconTag(AllIcons.General.ChevronUp, "Collapse", "arrow-up")
  sb.append("<summary><span style=\"display: flex; align-items: center;\">$iconTag&nbsp;$displayText</span><span>$arrowDownIcon$arrowUpIcon</span></summary>\n")
  sb.append("<div style=\"padding-top: 12px;\">\n")
  sb.append("<b>Tool Call:</b><pre><code>${tool.name.toString().escapeHtml()}(\n")
  for ((key, value) in args) {
    sb.append("    ${key.escapeHtml()} = ")
    sb.appendText(value.toString())
    sb.append("\n")
  }
  sb.append(")</code></pre>\n")
  sb.append("<b>Response:</b><pre><code>")
  sb.appendText(response)
  sb.append("</code></pre>\n")
  sb.append("</div>\n")
  sb.append("</details>\n")
}

/**
 * Builds a transcript. With markdown set, it adds a title and save time, fences code chunks with a
 * language tag, and ends header lines with two spaces. Without it, content lines are indented by
 * four spaces for code and two for everything else.
 */
fun getConversationAsText(conversations: List<SmlConversation>, lastCount: Int, markdown: Boolean): String {
  // Holds the entry written in the previous pass; it starts as null, which the nullable isUser and
  // isVerified treat as false.
  var prev: SmlConversation? = null
  val sb = StringBuilder()
  if (markdown) {
    sb.append("# Gemini Conversation Log\n\n")
    sb.append("Saved: ${getTimestamp()}\n\n")
  }
  val start = findConversationStart(lastCount, conversations)
  for (i in start until conversations.size) {
    val message = conversations[i]
    // Every Request gets a separator and "You:". A verified text chunk after an unverified entry
    // starts "Verified Response:". An unverified entry right after a Request or a verified chunk
    // gets "Gemini:". Any other entry continues the current section, including a leading reply
    // when the start is not a Request.
    when {
      message.isUser() -> {
        sb.appendSeparator()
        sb.append("You:").appendLineEnd(markdown)
      }
      message.isVerified() && !prev.isVerified() -> {
        if (markdown) sb.append("✓ ")
        sb.append("Verified Response:").appendLineEnd(markdown)
      }
      !message.isVerified() && (prev.isUser() || prev.isVerified()) -> {
        sb.append("Gemini:").appendLineEnd(markdown)
      }
    }
    val code = message as? SmlConversation.CodeChunk
    if (markdown && code != null) {
      sb.append("```")
      val text = code.text
      val previousText = (prev as? SmlConversation.CodeChunk)?.text
      // The recognizer runs only when the chunk has no language. It receives the previous entry's
      // text when that entry was also a code chunk, and null otherwise.
      val language = code.language ?: LanguageRecognizer().recognize(text, previousText)
      if (language != null) {
        sb.append(displayName(language).lowercase(Locale.ROOT))
      }
      sb.append("\n")
    } else if (message is SmlConversation.ToolCallWithResponseChunk) {
      // The call is indented by four, each argument on its own line at eight, with values
      // truncated; the chunk's own text, if any, still follows below.
      sb.append("    ${message.tool.getToolDisplayText(message.args)}(")
      if (message.args.isNotEmpty()) {
        sb.append("\n")
        message.args.forEach { (key, value) ->
          sb.append("        $key: ${value.toTruncatedString()}\n")
        }
        sb.append("    ")
      }
      sb.append(")\n")
      sb.append("    Response: ${message.response.toTruncatedString()}\n")
    }
    val text = message.getTextOrNull() ?: ""
    for (line in text.lines()) {
      val indentSpaces = if (markdown) 0 else if (message.isCode()) 4 else 2
      repeat(indentSpaces) { sb.append(' ') }
      sb.append(line).append('\n')
    }
    if (markdown && code != null) {
      sb.append("```\n")
    }
    // A Request is framed by separators before and after, and a verified chunk is followed by one
    // more line end.
    if (message.isUser()) {
      sb.appendSeparator()
    } else if (message.isVerified()) {
      sb.appendLineEnd(markdown)
    }
    prev = message
  }
  return sb.toString()
}

/**
 * Newlines become a literal backslash-n, whitespace runs collapse to one space, and the result is
 * quoted. Output over 50 characters, counting the closing quote, is cut to 47 plus three dots
 * after the opening quote. Example: a 60-character value yields 51 characters ending in dots, with
 * no closing quote. A null value becomes quoted null.
 */
private fun Any?.toTruncatedString(): String {
  val str = toString().replace("\n", "\\n").replace("\\s+".toRegex(), " ") + "\""
  return "\"" + if (str.length > 50) str.take(47) + "..." else str
}

/**
 * Formats hours, minutes and seconds, followed by weekday, month name, day and year. Names come
 * from the default locale, and time and date come from two separate now calls.
 */
private fun getTimestamp(): String {
  val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
  val date = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy"))
  return "$time on $date"
}

/**
 * Compose stores channels as floats from 0 to 1, which matches java.awt.Color's float constructor.
 */
private fun Color.toHtmlColor(): String = ColorUtil.toHtmlColor(java.awt.Color(red, green, blue, alpha))

/**
 * The argument type is erased at the call sites, so the cast is unchecked. Any failure inside
 * runCatching, including a mismatched argument type, falls back to a generic line naming the tool.
 */
@Suppress("UNCHECKED_CAST")
private fun <Args> Tool<Args>.getToolDisplayText(args: Any) = runCatching { getDisplayText(args as Args) }.getOrElse {
  "Agent called tool: $name"
}

/**
 * Maps tool classes to IDE icons for the HTML summary; any tool not listed gets the compile icon.
 */
private val Tool<*>.swingIcon: Icon
  get() = when (this) {
    is ReadFileTool -> AllIcons.Actions.Preview
    is ReadUrlTool -> AllIcons.General.Web
    is WriteFileTool, is ReplaceTextTool -> AllIcons.Actions.Edit
    is FindFilesTool, is GrepTool, is ListFilesTool, is ResolveSymbolTool, is FindUsagesTool, is ListDeclarationsInDirectoryTool -> AllIcons.Actions.Search
    is AnalyzeCurrentFileTool -> AllIcons.Actions.DependencyAnalyzer
    is GitTool, is ListVcsRootsTool -> AllIcons.Vcs.Branch
    else -> AllIcons.Actions.Compile
  }

/**
 * The value is a float, so 12 sp becomes "12.0sp". A unit that is neither em nor sp is written as
 * px.
 */
private fun TextUnit.toHtmlFontSize() = "${value}${if (isEm) "em" else if (isSp) "sp" else "px"}"

/**
 * Raw HTML inside the Markdown is escaped rather than passed through. A single paragraph loses its
 * outer paragraph tags so it sits directly in the bubble: "hi" renders as a paragraph and comes
 * back as just hi. With two paragraphs, only the first opening tag and the last closing tag are
 * removed. A new parser and renderer are built on every call.
 */
private fun markdownToHtml(markdown: String): String {
  val parser = Parser.builder().build()
  val renderer = HtmlRenderer.builder().escapeHtml(true).build()
  val document = parser.parse(markdown)
  val html = renderer.render(document)
  return html.removeSuffix("</p>\n").removePrefix("<p>")
}

// Index of the request that begins the last [lastCount] exchanges.
private fun findConversationStart(lastCount: Int, conversations: List<SmlConversation>): Int =
  if (lastCount < Int.MAX_VALUE) {
    var requestsSeen = 0
    // When no index matches, because there are fewer requests than lastCount or lastCount is zero
    // or negative, the whole list is exported from index 0.
    conversations.indices.findLast { conversations[it].isUser() && ++requestsSeen == lastCount } ?: 0
  } else {
    // With Int.MAX_VALUE the subtraction drops below zero and is clamped to 0. The scan then
    // returns the first Request, or 0 if there is none.
    max(0, conversations.size - lastCount).let { index ->
      (index until conversations.size).firstOrNull { i -> conversations[i].isUser() } ?: index
    }
  }

/**
 * Takes a nullable receiver so the previous-entry checks work before any entry has been seen.
 */
private fun SmlConversation?.isUser(): Boolean = this is SmlConversation.Request

private fun SmlConversation.isCode(): Boolean = this is SmlConversation.CodeChunk

/**
 * Only text chunks can be verified; every other entry, and null, counts as unverified.
 */
private fun SmlConversation?.isVerified(): Boolean = (this as? SmlConversation.TextChunk)?.verified ?: false

private fun StringBuilder.appendSeparator() {
  append("-".repeat(80)).append('\n')
}

/**
 * Response chunks and requests return their text; any other entry gives null, which callers
 * replace with an empty string.
 */
private fun SmlConversation.getTextOrNull(): String? =
  (this as? SmlConversation.ResponseChunk)?.text ?: (this as? SmlConversation.Request)?.text

private fun createAvatarIcon(icon: Icon, alt: String): String {
  return createIconTag(icon, alt, cssClass = "avatar")
}

/**
 * Paints the icon at its own size into an ARGB image, encodes it as PNG and inlines it as a base64
 * data URI. Only alt is escaped; cssClass is written as given. Width and height attributes appear
 * only when passed, so avatars and tool icons otherwise keep their painted size unless the style
 * sheet resizes them.
 */
private fun createIconTag(
  icon: Icon,
  alt: String,
  cssClass: String? = null,
  width: Int? = null,
  height: Int? = null,
): String {
  val bufferedImage = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
  icon.paintIcon(null, bufferedImage.graphics, 0, 0)
  val baos = ByteArrayOutputStream()
  ImageIO.write(bufferedImage, "PNG", baos)
  val imageBytes = baos.toByteArray()
  val base64Image = Base64.getEncoder().encodeToString(imageBytes)
  return buildString {
    append("<img src=\"data:image/png;base64,$base64Image\" alt=\"${alt.escapeHtml()}\"")
    if (cssClass != null) append(" class=\"$cssClass\"")
    if (width != null) append(" width=\"$width\"")
    if (height != null) append(" height=\"$height\"")
    append("/>")
  }
}

/**
 * Two trailing spaces before the newline form a Markdown hard line break, which keeps a header on
 * its own line instead of joining it to the next text.
 */
private fun StringBuilder.appendLineEnd(markdown: Boolean) {
  if (markdown) append("  ")
  append("\n")
}
