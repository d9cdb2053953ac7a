// Stand-in for CIDR's com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder: splits a command line into arguments.
package com.jetbrains.cidr.lang.toolchains

object CidrSwitchBuilder {
  /** Splits [command] at unquoted white space; single and double quotes group, a backslash escapes the next character. */
  @JvmStatic
  fun parseArgs(command: String, format: CidrCompilerSwitches.Format): List<String> {
    val args = mutableListOf<String>()
    val current = StringBuilder()
    var inArg = false
    var quote: Char? = null
    var i = 0
    while (i < command.length) {
      val c = command[i]
      when {
        c == '\\' && quote != '\'' && i + 1 < command.length -> { current.append(command[++i]); inArg = true }
        quote != null && c == quote -> quote = null
        quote != null -> current.append(c)
        c == '"' || c == '\'' -> { quote = c; inArg = true }
        c.isWhitespace() -> if (inArg) { args += current.toString(); current.clear(); inArg = false }
        else -> { current.append(c); inArg = true }
      }
      i++
    }
    if (inArg) args += current.toString()
    return args
  }
}
