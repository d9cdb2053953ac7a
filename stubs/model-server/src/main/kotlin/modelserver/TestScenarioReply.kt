// Stand-in for a language model's answer to a request for test scenarios: for each method the request names, a
// `### method` heading and `* **summary** description` scenarios computed from the method's parameters in the code the
// request holds (one for the usual case, one edge case per parameter).
package modelserver

object TestScenarioReply {
  private val ASK = Regex("""test scenarios .* for methods " (.*) " given the following (\w+) code""")

  /** The methods [message] asks test scenarios for, or null when it asks nothing of the kind. */
  fun methodsToTest(message: String): List<String>? = ASK.find(message)?.groupValues?.get(1)?.let(::splitTopLevel)

  fun answer(message: String, methods: List<String>): String = methods.joinToString("\n") { method ->
    val name = method.substringBefore('(').trim()
    val code = Regex("""fun\s+(?:[\w.<>?]+\.)?${Regex.escape(name)}\s*\(([^)]*)\)""").find(message)?.groupValues?.get(1).orEmpty()
    val parameters = splitTopLevel(code).mapNotNull { p ->
      val (pName, pType) = p.split(':', limit = 2).map { it.trim() }.takeIf { it.size == 2 } ?: return@mapNotNull null
      pName.split(Regex("\\s+")).last() to pType.substringBefore('=').trim()
    }
    buildString {
      append("### $method\n")
      append("* **$name returns the expected result** Check that $name gives the expected result for typical input\n")
      parameters.forEach { (p, type) ->
        val edge = when (type.removeSuffix("?")) {
          "String" -> "empty"
          "Int", "Long", "Short", "Byte" -> "negative"
          "Double", "Float" -> "NaN"
          else -> if (type.endsWith("?")) "null" else "default"
        }
        append("* **$name with $edge $p** Check how $name handles $edge $p\n")
      }
    }
  }

  /** [text] split at its commas outside brackets. */
  private fun splitTopLevel(text: String): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    var start = 0
    text.forEachIndexed { i, c ->
      when (c) {
        '(', '<', '[' -> depth++
        ')', '>', ']' -> depth--
        ',' -> if (depth == 0) { parts += text.substring(start, i).trim(); start = i + 1 }
      }
    }
    parts += text.substring(start).trim()
    return parts.filter { it.isNotEmpty() }
  }
}
