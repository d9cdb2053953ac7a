// Stand-in for a language model's answer to a code completion request (the text before and after the caret, joined by
// `<caret>`, as the AIDA stand-in sends it): a continuation computed from that text by a fixed rule.
package modelserver

object CompletionReply {
  const val CARET = "<caret>"

  private val IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]*")

  /** Whether [message] asks to complete the code at a caret. */
  fun isCompletionPrompt(message: String): Boolean = message.indexOf(CARET).let { it >= 0 && message.indexOf(CARET, it + 1) < 0 }

  /**
   * The rule: the word being typed at the caret is finished as the word of the text that starts with it and occurs most
   * often (the first of equals); then the brackets the caret's line opened and did not close are closed, unless the
   * text after the caret on that line closes them already. Nothing to finish or close: an empty answer.
   */
  fun answer(message: String): String {
    val prefix = message.substringBefore(CARET)
    val suffix = message.substringAfter(CARET)
    val partial = IDENTIFIER.find(prefix.takeLastWhile { it.isLetterOrDigit() || it == '_' })?.value.orEmpty()
    val rest = if (partial.isEmpty() || suffix.firstOrNull()?.let { it.isLetterOrDigit() || it == '_' } == true) "" else {
      val words = IDENTIFIER.findAll(prefix.dropLast(partial.length) + " " + suffix).map { it.value }
        .filter { it.length > partial.length && it.startsWith(partial) }.toList()
      words.groupingBy { it }.eachCount().maxByOrNull { (word, count) -> count * 10_000 - words.indexOf(word) }?.key
        ?.substring(partial.length).orEmpty()
    }
    val line = prefix.substringAfterLast('\n') + rest
    val open = line.count { it == '(' } - line.count { it == ')' }
    val closedAfter = suffix.substringBefore('\n').takeWhile { it == ')' }.length
    return rest + ")".repeat((open - closedAfter).coerceAtLeast(0))
  }
}
