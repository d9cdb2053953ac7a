// Stand-in for a language model's answer to a request to document a declaration: a KDoc computed from the
// declaration's name and, when the request holds its code, its parameters and return type.
package modelserver

object DocReply {
  private val ASK = Regex("""(?:Add documentation to|Edit documentation for) the [\w ]+ named "([^"]+)"""")

  /** The name of the declaration [message] asks to document, or null when it asks nothing of the kind. */
  fun nameToDocument(message: String): String? = ASK.find(message)?.groupValues?.get(1)

  /**
   * A code block opening a KDoc: the name's words as a sentence, a `@param` line per parameter and a `@return` line
   * for a declared return type. It ends before the comment is closed, where the stop sequence of the request ends a real
   * answer.
   */
  fun answer(message: String, name: String): String {
    val words = name.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").lowercase().replaceFirstChar { it.uppercaseChar() }
    val declaration = Regex("""fun\s+(?:<[^>]*>\s*)?(?:[\w.<>?]+\.)?${Regex.escape(name)}\s*\(([^)]*)\)\s*(?::\s*([\w.<>?, ]+))?""").find(message)
    val params = declaration?.groupValues?.get(1).orEmpty().split(',').mapNotNull { p ->
      p.substringBefore(':').trim().split(Regex("\\s+")).lastOrNull()?.takeIf { it.isNotEmpty() }
    }
    val returns = declaration?.groupValues?.get(2)?.trim().orEmpty()
    return buildString {
      append("```kotlin\n/**\n * $words.\n")
      if (params.isNotEmpty() || returns.isNotEmpty()) append(" *\n")
      params.forEach { append(" * @param $it the $it.\n") }
      if (returns.isNotEmpty() && returns != "Unit") append(" * @return the $returns.\n")
    }
  }
}
