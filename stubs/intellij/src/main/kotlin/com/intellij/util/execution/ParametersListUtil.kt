// Stand-in for the IntelliJ Platform's com.intellij.util.execution.ParametersListUtil: a command line split into its
// arguments.
package com.intellij.util.execution

object ParametersListUtil {
  /** Splits [parameters] at unquoted whitespace; double quotes group and are removed, a backslash escapes a quote. */
  /** Splits [parameters] as [parse] does; with [keepQuotes] the quote characters stay in the arguments, and with
   *  [supportSingleQuotes] single quotes group too. */
  @JvmStatic
  fun parse(parameters: String, keepQuotes: Boolean, supportSingleQuotes: Boolean): List<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var quote: Char? = null
    var hasToken = false
    for (c in parameters) {
      when {
        quote == null && (c == '"' || (supportSingleQuotes && c == '\'')) -> { quote = c; hasToken = true; if (keepQuotes) current.append(c) }
        c == quote -> { quote = null; if (keepQuotes) current.append(c) }
        c.isWhitespace() && quote == null -> {
          if (hasToken) result += current.toString()
          current.setLength(0)
          hasToken = false
        }
        else -> { current.append(c); hasToken = true }
      }
    }
    if (hasToken) result += current.toString()
    return result
  }

  /** The [parameters] as one line, each quoted when it holds a space or a quote. */
  @JvmStatic
  fun join(parameters: List<String>): String =
    parameters.joinToString(" ") { if (it.isEmpty() || it.any { c -> c.isWhitespace() || c == '"' }) "\"" + it.replace("\"", "\\\"") + "\"" else it }

  @JvmStatic
  fun parse(parameters: String): List<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var inQuotes = false
    var hasToken = false
    var i = 0
    while (i < parameters.length) {
      val c = parameters[i]
      when {
        c == '\\' && i + 1 < parameters.length && parameters[i + 1] == '"' -> { current.append('"'); hasToken = true; i++ }
        c == '"' -> { inQuotes = !inQuotes; hasToken = true }
        c.isWhitespace() && !inQuotes -> {
          if (hasToken) result += current.toString()
          current.setLength(0)
          hasToken = false
        }
        else -> { current.append(c); hasToken = true }
      }
      i++
    }
    if (hasToken) result += current.toString()
    return result
  }
}
