// Stand-in for a language model acting as the preview agent: asked to create `@Preview` functions for Composables of a
// file, it finds the file, reads it and writes it back with a preview for each named Composable that has none, each
// step a call of the offered tools computed from the conversation so far.
package modelserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object PreviewReply {
  private val ASK = Regex("""Create a `@Preview` Composable function for .*?\s+in the (\S+) file:\s*functions?`?:\s*([\w, ]+)`""")

  /**
   * The next step when the conversation's last user message asks for previews: `find_files` for the file, then
   * `read_file` of the path found, then `write_file` of its text with the previews added; null once written (or when
   * nothing of the kind is asked, or a step failed).
   */
  fun next(messages: List<JsonObject>): ChatReply.ToolCall? {
    val askAt = messages.indexOfLast { it.get("role")?.asString == "user" }
    val ask = ASK.find(messages.getOrNull(askAt)?.let(ChatReply::text).orEmpty()) ?: return null
    val (fileName, names) = ask.destructured
    val last = messages.last()
    if (askAt == messages.lastIndex) return call("find_files", "query" to fileName)
    val result = unwrap(ChatReply.text(last))
    return when (calledTool(messages[messages.lastIndex - 1])) {
      "find_files" -> Regex(""""path"\s*:\s*"([^"]*${Regex.escape(fileName)})"""").find(result)
        ?.let { call("read_file", "absolutePath" to it.groupValues[1]) }
      "read_file" -> {
        val path = Gson().fromJson(callArguments(messages[messages.lastIndex - 1]), JsonObject::class.java)
          ?.get("absolutePath")?.asString ?: return null
        val previews = names.split(',').map { it.trim() }.filter { it.isNotEmpty() && !result.contains("fun ${it}Preview(") }
          .mapNotNull { preview(result, it) }
        if (previews.isEmpty()) null else call("write_file", "absolutePath" to path, "text" to withImport(result) + previews.joinToString(""))
      }
      else -> null
    }
  }

  /** A preview calling [name] with a sample value for each parameter without a default, or null when no such function. */
  private fun preview(code: String, name: String): String? {
    val parameters = Regex("""fun\s+${Regex.escape(name)}\s*\(([^)]*)\)""").find(code)?.groupValues?.get(1) ?: return null
    val arguments = parameters.split(',').map { it.trim() }.filter { it.contains(':') && !it.contains('=') }.map {
      val (p, type) = it.split(':', limit = 2).map { s -> s.trim() }
      val pName = p.split(Regex("\\s+")).last()
      "$pName = " + when {
        type.endsWith("?") -> "null"
        type == "String" -> "\"Sample $pName\""
        type == "Int" || type == "Long" -> "1"
        type == "Boolean" -> "true"
        type == "Float" -> "1f"
        type == "Double" -> "1.0"
        type.contains("->") -> "{}"
        else -> "TODO(\"sample $type\")"
      }
    }
    return "\n@Preview\n@Composable\nfun ${name}Preview() {\n  $name(${arguments.joinToString(", ")})\n}\n"
  }

  /** [code] importing `Preview` after its package line, where it has imports and none of `Preview`. */
  private fun withImport(code: String): String {
    val text = if (code.endsWith("\n")) code else code + "\n"
    if (!text.contains("\nimport ") || text.contains("import androidx.compose.ui.tooling.preview.Preview")) return text
    return text.replaceFirst("\nimport ", "\nimport androidx.compose.ui.tooling.preview.Preview\nimport ")
  }

  /** A tool's result as text: a JSON string's value, a JSON object's longest string, else the content itself. */
  private fun unwrap(content: String): String {
    val parsed = runCatching { JsonParser.parseString(content) }.getOrNull() ?: return content
    fun strings(e: JsonElement): List<String> = when {
      e.isJsonPrimitive && e.asJsonPrimitive.isString -> listOf(e.asString)
      e.isJsonObject -> e.asJsonObject.entrySet().flatMap { strings(it.value) }
      else -> emptyList()
    }
    return if (parsed.isJsonObject || (parsed.isJsonPrimitive && parsed.asJsonPrimitive.isString)) {
      strings(parsed).maxByOrNull { it.length } ?: content
    } else content
  }

  private fun firstCall(message: JsonObject) =
    message.getAsJsonArray("tool_calls")?.firstOrNull()?.asJsonObject?.getAsJsonObject("function")

  private fun calledTool(message: JsonObject) = firstCall(message)?.get("name")?.asString

  private fun callArguments(message: JsonObject) = firstCall(message)?.get("arguments")?.asString

  private fun call(name: String, vararg arguments: Pair<String, String>) =
    ChatReply.ToolCall(name, Gson().toJson(mapOf(*arguments)))
}
