// Stand-in for Android tools' com.android.utils.StringHelper: splitting a command string into its arguments.
package com.android.utils

object StringHelper {
  /**
   * Splits [command] at whitespace outside quotes and takes away the quotes and backslash escapes, as a shell does
   * (for example `a "b c" d\ e` gives `a`, `b c`, `d e`).
   */
  @JvmStatic
  fun tokenizeCommandLineToRaw(command: String): List<String> {
    val args = mutableListOf<String>()
    val current = StringBuilder()
    var quote: Char? = null
    var i = 0
    var inArg = false
    while (i < command.length) {
      val c = command[i]
      when {
        c == '\\' && i + 1 < command.length && (quote == null || quote == '"' && command[i + 1] in "\"\\$`") -> {
          current.append(command[i + 1]); i++; inArg = true
        }
        quote != null -> {
          if (c == quote) quote = null else current.append(c)
        }
        c == '"' || c == '\'' -> {
          quote = c; inArg = true
        }
        c.isWhitespace() -> if (inArg) {
          args += current.toString(); current.setLength(0); inArg = false
        }
        else -> {
          current.append(c); inArg = true
        }
      }
      i++
    }
    if (inArg) args += current.toString()
    return args
  }
}
