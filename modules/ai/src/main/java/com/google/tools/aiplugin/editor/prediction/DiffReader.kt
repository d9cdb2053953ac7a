package com.google.tools.aiplugin.editor.prediction

import java.io.BufferedReader

/**
 * Reads a log of unified diffs, one after the other, each starting with its `---`/`+++` headers. A hunk's lines
 * are counted by its header, so a removed line that starts with "--" is not taken for the next diff.
 */
class DiffReader(private val reader: BufferedReader) {
  private var pending: String? = null

  private fun nextLine(): String? = pending?.also { pending = null } ?: reader.readLine()

  /** The next diff of the log, or null at its end. */
  fun readDiff(): Diff? {
    val text = StringBuilder()
    var line = nextLine() ?: return null
    while (!line.startsWith("--- ")) line = nextLine() ?: return null
    text.append(line).append('\n')
    while (true) {
      line = nextLine() ?: break
      if (line.startsWith("--- ")) {
        pending = line
        break
      }
      text.append(line).append('\n')
      val hunk = Diff.hunkHeaderRegex.find(line) ?: continue
      val (_, oldLength, _, newLength) = hunk.destructured
      var old = oldLength.ifEmpty { "1" }.toInt()
      var new = newLength.ifEmpty { "1" }.toInt()
      while (old > 0 || new > 0) {
        val hunkLine = nextLine() ?: break
        text.append(hunkLine).append('\n')
        when {
          hunkLine.startsWith('+') -> new--
          hunkLine.startsWith('-') -> old--
          hunkLine.startsWith('\\') -> {}
          else -> { old--; new-- }
        }
      }
      nextLine()?.let { if (it.startsWith('\\')) text.append(it).append('\n') else pending = it }
    }
    return Diff.parseDiff(text.toString().trimEnd('\n'))
  }
}
