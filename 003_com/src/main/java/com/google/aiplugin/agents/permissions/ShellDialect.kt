package com.google.aiplugin.agents.permissions

/**
 * The syntax a shell command is written in: POSIX sh, PowerShell or the Windows command prompt.
 * Each dialect tells its escape character, its quoting, the characters that end a token or start
 * an expansion, and its commands that set environment variables.
 */
enum class ShellDialect(
  private val escape: Char,
  private val singleQuotes: Boolean,
  private val terminators: String,
  private val special: String,
  private val specialInDoubleQuotes: String,
  private val exports: Set<String>,
  private val envs: Set<String>,
) {
  SH('\\', true, ";&|<>\n", "\$`;&|<>(){}*?[]~!#\n", "\$`\\", setOf("export", "declare", "typeset", "local", "readonly"), setOf("env")),
  POWER_SHELL('`', true, ";&|<>\n", "\$`;&|<>(){}@\n", "\$`", setOf("set-item", "set-variable", "sv", "set"), emptySet()),
  CMD('^', false, "&|<>\n", "%!&|<>^()\n", "%!", setOf("set", "setx"), emptySet());

  fun tokenTerminators(): Set<Char> = terminators.toSet()

  fun specialCharacters(): Set<Char> = special.toSet()

  fun isSpecialInsideDoubleQuotes(c: Char): Boolean = c in specialInDoubleQuotes

  fun exportCommands(): Set<String> = exports

  fun envCommands(): Set<String> = envs

  fun isEscape(c: Char): Boolean = c == escape

  fun supportsSingleQuotes(): Boolean = singleQuotes

  /**
   * The character at [i] of [command] outside quotes, and how many characters it takes: an escape
   * and the character after it give that character (sh and cmd drop an escaped line break), else
   * the character itself.
   */
  fun unescape(command: String, i: Int): Pair<Char?, Int> {
    val c = command[i]
    if (c != escape || i + 1 >= command.length) return c to 1
    val next = command[i + 1]
    return when {
      next == '\n' && this != POWER_SHELL -> null to 2
      this == POWER_SHELL -> powerShellEscape(next) to 2
      else -> next to 2
    }
  }

  /**
   * Like [unescape], inside double quotes: sh escapes only `$`, backtick, `"`, `\` and line
   * breaks there; PowerShell's escapes work as outside and `""` is a quote; cmd has none.
   */
  fun unescapeInDoubleQuotes(command: String, i: Int): Pair<Char?, Int> {
    val c = command[i]
    return when (this) {
      SH ->
        if (c == '\\' && i + 1 < command.length && command[i + 1] in "\$`\"\\\n") {
          (if (command[i + 1] == '\n') null else command[i + 1]) to 2
        } else c to 1
      POWER_SHELL ->
        if (c == '"' && i + 1 < command.length && command[i + 1] == '"') '"' to 2 else unescape(command, i)
      CMD -> c to 1
    }
  }

  private fun powerShellEscape(c: Char): Char =
    when (c) {
      'n' -> '\n'
      't' -> '\t'
      'r' -> '\r'
      '0' -> '\u0000'
      else -> c
    }

  /** The commands that change the working folder. */
  fun cdCommands(): Set<String> = if (this == CMD) setOf("cd", "chdir", "pushd") else setOf("cd", "pushd", "set-location", "sl")

  /** [token] written so that this shell reads it back as the same single word. */
  fun escapeToken(token: String): String {
    if (token.isNotEmpty() && token.none { it.isWhitespace() || it in specialCharacters() || it == '"' || it == '\'' }) return token
    return when (this) {
      SH -> "'" + token.replace("'", "'\\''") + "'"
      POWER_SHELL -> "'" + token.replace("'", "''") + "'"
      CMD -> "\"" + token.replace("\"", "\"\"") + "\""
    }
  }

  companion object {
    /** The dialect of the shell that commands run in on this machine. */
    fun default(): ShellDialect = if (System.getProperty("os.name").orEmpty().startsWith("Windows")) POWER_SHELL else SH
  }
}
