@file:JvmName("RunShellCommandToolKt")

package com.google.aiplugin.agents.tools.execute

import kotlin.text.Regex
import org.jetbrains.annotations.VisibleForTesting

/**
 * Constants used by the run_shell_command tool.
 */
const val EMPTY_OUTPUT: String = "(empty)"
const val CAPTURED_IN_STDOUT: String = "(captured in stdout)"

/**
 * Maximum length limit for command output (1 MB).
 */
const val MAX_OUTPUT_SIZE: Int = 1024 * 1024

private const val ESC = '\u001b' // ASCII Escape character
private const val BEL = '\u0007' // ASCII Bell character

const val INCLUDE_COMMAND_IN_OUTPUT = false

// Default timeout for command execution in milliseconds (10 minutes)
@VisibleForTesting
var defaultTimeoutMillis: Long = 10 * 60 * 1000L

// If `true`, use PTY for all shell commands:
const val ALWAYS_USE_PTY = true

// If `true`, offers to continue waiting every timeout milliseconds
const val OFFER_WITH_TIMEOUT = true

/**
 * Checks if a value is one of the special values used to indicate missing or captured output.
 */
fun isSpecialValue(value: String): Boolean {
  return value == EMPTY_OUTPUT || value == CAPTURED_IN_STDOUT
}

/**
 * Truncates a string in the middle if it exceeds the given length.
 * @param prefixLength Number of characters to keep from the start.
 * @param suffixLength Number of characters to keep from the end.
 * @return Truncated string or the original if it's shorter.
 */
fun String.truncateMiddle(
  prefixLength: Int = 10 * 1024, // 10 KB
  suffixLength: Int = 50 * 1024, // 50 KB
): String {
  val truncationMessage = "\n... output truncated ...\n"
  val totalRetainedLength = prefixLength + suffixLength + truncationMessage.length

  // Only truncate if the resulting string (prefix + message + suffix)
  // is actually shorter than the original string.
  if (this.length <= totalRetainedLength) {
    return this
  }

  val prefix = this.substring(0, prefixLength)
  val suffix = this.substring(this.length - suffixLength)

  return prefix + truncationMessage + suffix
}

/**
 * Collapses interactive shell output by processing carriage returns (\r) and backspaces (\b)
 * on a per-line basis, correctly handling LF line endings.
 */
fun String.collapseCarriageReturns(): String {
  // Fast exit if no collapsing is needed
  if (!this.contains('\r') && !this.contains('\b')) return this

  return this.split('\n').joinToString("\n") { line ->
    if (!line.contains('\r') && !line.contains('\b')) {
      return@joinToString line
    }

    // Handle Backspaces (\b) destructively
    val sb = StringBuilder()
    for (char in line) {
      if (char == '\b') {
        if (sb.isNotEmpty()) sb.setLength(sb.length - 1)
      } else {
        sb.append(char)
      }
    }
    var resultLine = sb.toString()

    // Handle Carriage Returns (\r) destructively
    if (resultLine.contains('\r')) {
      val parts = resultLine.split('\r')
      if (parts.size > 1) {
        // Return the content after the last CR that isn't empty
        resultLine = parts.lastOrNull { it.isNotEmpty() } ?: parts.last()
      }
    }

    resultLine
  }
}

/**
 * Strips ANSI escape sequences from the string.
 */
fun String.stripAnsi(): String {
  if (!this.contains(ESC)) return this

  val oscRegex = Regex("")

  val csiRegex = Regex("")

  return this
    .replace(oscRegex, "")
    .replace(csiRegex, "")
}
