// The Cloud Code stand-in's answers, each computed from the request: a chat answer about the question (and the open
// file), a transform that follows the instruction's verb, a completion of the identifier at the cursor. A request it
// can't answer throws IllegalArgumentException (the server's INVALID_ARGUMENT).
package cloudcode

import com.google.gson.JsonObject

object Replies {
  /** The current file's text before the cursor (or selection), the selected text, the text after, and its path. */
  data class Segments(val before: String, val selected: String, val after: String, val path: String?)

  fun segments(body: JsonObject): Segments {
    val file = body.getAsJsonObject("ideContext")?.getAsJsonObject("currentFile")
    val parts = file?.getAsJsonArray("segments")?.map { it.asJsonObject }.orEmpty()
    val selectedAt = parts.indexOfFirst { it.get("isSelected")?.asBoolean == true }
    fun text(range: List<JsonObject>) = range.joinToString("") { it.get("content")?.asString.orEmpty() }
    return if (selectedAt < 0) Segments(text(parts), "", "", file?.get("filePath")?.asString)
    else Segments(text(parts.take(selectedAt)), text(listOf(parts[selectedAt])), text(parts.drop(selectedAt + 1)),
                  file?.get("filePath")?.asString)
  }

  fun chat(input: String?, tierId: String, body: JsonObject): Map<String, Any?> {
    val question = input?.trim().orEmpty()
    require(question.isNotEmpty()) { "The request has no question (input)." }
    val words = question.split(Regex("\\s+"))
    val file = segments(body).let { it.path?.let { path -> "$path (${(it.before + it.selected + it.after).lines().size} lines)" } }
    val markdown = buildString {
      append("Cloud Code stand-in ($tierId) read your question: ${words.size} words, ${question.length} characters.\n\n")
      append("Its words in reverse order: ${words.reversed().joinToString(" ")}\n")
      if (file != null) append("\nThe open file: $file\n")
      if ("```" in question) append("\nYour question holds code.\n")
    }
    val intent = if (words.any { it.lowercase() in setOf("write", "generate", "create", "implement") }) "CODE_GENERATION" else "CHAT"
    return mapOf("markdown" to markdown, "detectedIntent" to mapOf("label" to intent),
                 "processingDetails" to mapOf("r" to if (file != null) "FILE_CONTEXT" else "NO_CONTEXT"))
  }

  /** The selected text (else the whole file) changed as the instruction's verb says. */
  fun transform(instruction: String?, segments: Segments, tierId: String): Map<String, Any?> {
    val text = segments.selected.ifEmpty { segments.before + segments.after }
    val verb = instruction.orEmpty().lowercase()
    val lines = text.lines()
    val output = when {
      "upper" in verb -> text.uppercase()
      "lower" in verb -> text.lowercase()
      "sort" in verb -> lines.sorted().joinToString("\n")
      "reverse" in verb -> lines.reversed().joinToString("\n")
      "comment" in verb -> lines.joinToString("\n") { "// $it" }
      else -> throw IllegalArgumentException("The $tierId stand-in transforms by: uppercase, lowercase, sort, reverse, comment; not \"$instruction\".")
    }
    return mapOf("output" to output)
  }

  /** The rest of the identifier before the cursor: the most frequent longer identifier of the file it begins. */
  fun complete(segments: Segments): Map<String, Any?> {
    val prefix = Regex("[A-Za-z_][A-Za-z0-9_]*$").find(segments.before)?.value.orEmpty()
    val candidates = Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(segments.before + " " + segments.after).map { it.value }
      .filter { prefix.isNotEmpty() && it.startsWith(prefix) && it != prefix }
      .groupingBy { it }.eachCount()
    val best = candidates.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).firstOrNull()
    return mapOf("completions" to listOfNotNull(best?.let { mapOf("text" to it.key.removePrefix(prefix)) }))
  }
}
