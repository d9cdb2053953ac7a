// Stand-in for a language model's next-edit prediction: computed from the prediction prompt by a fixed rule.
package modelserver

/**
 * Answers a next-edit prompt (one that asks for a "==== DIFF ====" section): the last recorded action's change of one
 * line (the text it removed and the text it put in its place) is applied to the first line of the current file that
 * still holds the removed text, as a one-line unified diff hunk; with no such line, "==== NO SUGGESTION ====".
 */
object NextEditReply {
  private const val FILE_MARKER = "resulted in the following up-to-date contents of the file \""
  private const val FILE_END = "### Objective and Approach ###"

  fun isNextEditPrompt(prompt: String) = prompt.contains("\"==== DIFF ====\"") && prompt.contains(FILE_MARKER)

  fun answer(prompt: String): String {
    val fileStart = prompt.indexOf(FILE_MARKER)
    val contentStart = prompt.indexOf("\":", fileStart + FILE_MARKER.length) + 2
    val file = prompt.substring(contentStart, prompt.indexOf(FILE_END, contentStart).takeIf { it >= 0 } ?: prompt.length).removePrefix("\n")
    val (removed, added) = lastChange(prompt.substring(0, fileStart)) ?: return noSuggestion("no line was changed")
    val lines = file.lines()
    val index = lines.indexOfFirst { it.contains(removed) }
    if (index < 0) return noSuggestion("no line still holds \"$removed\"")
    return "The last edit replaced \"$removed\" with \"$added\"; line ${index + 1} still holds \"$removed\".\n" +
      "==== DIFF ====\n" +
      "@@ -${index + 1},1 +${index + 1},1 @@\n" +
      "-${lines[index]}\n" +
      "+${lines[index].replaceFirst(removed, added)}"
  }

  private fun noSuggestion(why: String) = "Nothing is left to do: $why.\n==== NO SUGGESTION ===="

  /** The differing middle of the last action's last removed line and the added line that follows it. */
  private fun lastChange(actions: String): Pair<String, String>? {
    val lines = actions.lines()
    for (i in lines.indices.reversed()) {
      val old = lines[i]
      if (!old.startsWith("-") || old.startsWith("---") || i + 1 >= lines.size) continue
      val new = lines.subList(i + 1, lines.size).firstOrNull { it.startsWith("+") && !it.startsWith("+++") } ?: continue
      val before = old.substring(1)
      val after = new.substring(1)
      val prefix = before.commonPrefixWith(after).length
      val suffix = before.substring(prefix).commonSuffixWith(after.substring(prefix)).length
      val removed = before.substring(prefix, before.length - suffix)
      if (removed.isBlank()) continue
      return removed to after.substring(prefix, after.length - suffix)
    }
    return null
  }
}
