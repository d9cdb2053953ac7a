// Stand-in for the IntelliJ Platform's com.intellij.util.execution.ParametersListUtil: a command line split into its
// arguments.
package com.intellij.util.execution

object ParametersListUtil {
  /** Splits [parameters] at unquoted whitespace; double quotes group and are removed, a backslash escapes a quote. */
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
