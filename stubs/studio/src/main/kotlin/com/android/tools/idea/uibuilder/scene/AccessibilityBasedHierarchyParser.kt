// Stand-in for the host's accessibilityBasedHierarchyParser: reads a rendered preview's views from its accessibility
// tree. This host's renderer runs no Compose; its content is the preview function, and its views are the composable
// calls written in it (a call of a capitalised name, e.g. `Icon(...)`, nested by its trailing content lambda): each
// with its written named arguments, its place in the file as the cookie, and the size its modifier gives
// (`size`/`width`/`height` in dp; 0 when none is given).
package com.android.tools.idea.uibuilder.scene

import com.android.ide.common.rendering.api.ViewInfo
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import org.jetbrains.kotlin.psi.KtFunction

val accessibilityBasedHierarchyParser: (Any) -> List<ViewInfo> = { root ->
  (root as? KtFunction)?.let { function ->
    runReadAction {
      val file = function.containingFile?.virtualFile ?: return@runReadAction emptyList()
      val text = function.text
      val body = text.indexOf('{').takeIf { it >= 0 } ?: return@runReadAction emptyList()
      views(text, body + 1, closing(text, body, '{', '}')) { OpenFileDescriptor(function.project, file, function.textOffset + it) }
    }
  }.orEmpty()
}

/** The calls written in [text] between [from] and [to], each with the calls of its trailing lambda as children. */
private fun views(text: String, from: Int, to: Int, place: (Int) -> OpenFileDescriptor): List<ViewInfo> {
  val views = mutableListOf<ViewInfo>()
  var at = from
  while (true) {
    val match = Regex("\\b([A-Z]\\w*)\\s*([({])").find(text, at)?.takeIf { it.range.first < to } ?: return views
    var end = match.range.last
    var arguments = emptyMap<String, String>()
    if (match.groupValues[2] == "(") {
      val close = closing(text, end, '(', ')')
      arguments = namedArguments(text.substring(end + 1, close))
      end = close
    }
    val lambda = Regex("^\\s*\\{").find(text.substring(end + 1))?.let { end + it.range.last + 1 }
      ?: end.takeIf { match.groupValues[2] == "{" }
    val children = lambda?.let { open -> closing(text, open, '{', '}').also { end = it }.let { views(text, open + 1, it, place) } }.orEmpty()
    val modifier = arguments["modifier"].orEmpty()
    fun dp(vararg names: String) = names.firstNotNullOfOrNull { Regex("\\.$it\\((\\d+)\\.dp").find(modifier)?.groupValues?.get(1)?.toInt() } ?: 0
    views += ViewInfo(match.groupValues[1], place(match.range.first), 0, 0, dp("width", "size"), dp("height", "size"), children, arguments)
    at = end + 1
  }
}

/** The `name = value` arguments at the top level of [arguments]. */
private fun namedArguments(arguments: String): Map<String, String> {
  val parts = mutableListOf<String>()
  var depth = 0
  var start = 0
  var quoted = false
  arguments.forEachIndexed { i, c ->
    when {
      c == '"' -> quoted = !quoted
      quoted -> Unit
      c in "([{" -> depth++
      c in ")]}" -> depth--
      c == ',' && depth == 0 -> parts += arguments.substring(start, i).also { start = i + 1 }
    }
  }
  parts += arguments.substring(start)
  return parts.mapNotNull { Regex("^\\s*(\\w+)\\s*=\\s*(.+?)\\s*$", RegexOption.DOT_MATCHES_ALL).find(it) }
    .associate { it.groupValues[1] to it.groupValues[2] }
}

/** The index of the bracket that closes the one at [open] (skipping strings), or the text's end. */
private fun closing(text: String, open: Int, opening: Char, close: Char): Int {
  var depth = 0
  var quoted = false
  for (i in open until text.length) {
    val c = text[i]
    if (c == '"') quoted = !quoted
    if (quoted) continue
    if (c == opening) depth++
    if (c == close && --depth == 0) return i
  }
  return text.length
}
