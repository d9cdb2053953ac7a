package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension

private val PATH_ARGUMENTS = listOf("path", "file_path", "filePath", "file", "filename")

/**
 * The type of a tool's response as the call shows it: a tool that is handed a file's path answers with that file's
 * text, so the file's extension names it. Null when the call names no file of a known type.
 */
fun guessToolResponseMimeType(responseText: String?, toolName: String, args: Map<String, Any>): MimeType? {
  if (responseText.isNullOrEmpty()) return null
  val path = PATH_ARGUMENTS.firstNotNullOfOrNull { args[it] as? String } ?: return null
  return MimeType.fromExtension(path.substringAfterLast('/').substringAfterLast('.', ""))
}

/** Indents one-line JSON, two spaces a level, in one pass over its characters (strings are kept as they are). */
fun prettyPrintJsonFast(json: String): String = buildString {
  var depth = 0
  var inString = false
  var escaped = false
  fun newLine() = append('\n').append("  ".repeat(depth))
  for (c in json.trim()) {
    when {
      inString -> {
        append(c)
        if (escaped) escaped = false else if (c == '\\') escaped = true else if (c == '"') inString = false
      }
      c == '"' -> { append(c); inString = true }
      c == '{' || c == '[' -> { append(c); depth++; newLine() }
      c == '}' || c == ']' -> { depth--; newLine(); append(c) }
      c == ',' -> { append(c); newLine() }
      c == ':' -> append(": ")
      c.isWhitespace() -> Unit
      else -> append(c)
    }
  }
}
