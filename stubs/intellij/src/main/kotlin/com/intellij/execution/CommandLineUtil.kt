// Stand-in for the IntelliJ Platform's com.intellij.execution.CommandLineUtil: quoting of command-line arguments.
package com.intellij.execution

object CommandLineUtil {
  private val SAFE = Regex("[A-Za-z0-9_@%+=:,./-]+")

  /** [argument] as one word for a POSIX shell: kept as is when it needs no quoting, else in single quotes. */
  @JvmStatic
  fun posixQuote(argument: String): String =
    if (argument.isNotEmpty() && SAFE.matches(argument)) argument else "'" + argument.replace("'", "'\"'\"'") + "'"
}
