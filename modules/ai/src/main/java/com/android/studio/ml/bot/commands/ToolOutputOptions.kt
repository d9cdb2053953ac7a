package com.android.studio.ml.bot.commands

/**
 * How `/tools` and `/mcp` list tools: `desc` gives each tool's whole description (else its first line), `nodesc` none,
 * `schema` (`/mcp`) each tool's input schema; every other word filters the tools, matched in any case.
 */
data class ToolOutputOptions(
  val fullDescriptions: Boolean = false,
  val noDescriptions: Boolean = false,
  val includeSchema: Boolean = false,
  val filters: List<Regex> = emptyList(),
)

fun List<String>.parseToolOutputOptions(isMcp: Boolean = false): ToolOutputOptions {
  var options = ToolOutputOptions()
  val filters = mutableListOf<Regex>()
  for (argument in this) {
    when (argument.lowercase()) {
      "desc" -> options = options.copy(fullDescriptions = true)
      "nodesc" -> options = options.copy(noDescriptions = true)
      "schema" -> if (isMcp) options = options.copy(includeSchema = true) else filters += filterOf(argument)
      else -> filters += filterOf(argument)
    }
  }
  return options.copy(filters = filters)
}

private fun filterOf(word: String) = Regex(Regex.escape(word), RegexOption.IGNORE_CASE)

/** Appends one Markdown list item per tool (name, then its description as [options] ask), each line after [indent]. */
fun describeTools(sb: StringBuilder, tools: List<Pair<String, String?>>, options: ToolOutputOptions, indent: String = "") {
  for ((name, description) in tools) {
    sb.append(indent).append("* `").append(name).append('`')
    val text = description?.trim().orEmpty()
    when {
      options.noDescriptions || text.isEmpty() -> sb.append('\n')
      options.fullDescriptions -> {
        sb.append('\n')
        text.lines().forEach { sb.append(indent).append("  ").append(it).append('\n') }
        sb.append('\n')
      }
      else -> sb.append(": ").append(text.lines().first()).append('\n')
    }
  }
}
