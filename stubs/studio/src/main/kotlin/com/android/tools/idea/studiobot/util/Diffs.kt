// Stand-in for the IDE's LLM API diff utilities (com.android.tools.idea.studiobot.util.Diffs): a unified diff of two
// texts, its hunks read back, and a text split into lines that keep their line separators.
package com.android.tools.idea.studiobot.util

import com.android.tools.idea.studiobot.getDiff

object Diffs {
  /** One hunk of a unified diff: where it starts in each file and its lines (with their ' ', '+', '-' marks). */
  data class Hunk(
    val oldFileStartLine: Int,
    val oldFileLineCount: Int,
    val newFileStartLine: Int,
    val newFileLineCount: Int,
    val content: String,
  )

  /** The unified diff from [original] to [new]; empty when they are equal. */
  fun diff(original: String, new: String): String = if (original == new) "" else getDiff(original, new).diff

  private val header = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@.*""")

  /** The hunks of a unified diff, in order; lines before the first hunk header are skipped. */
  fun parseDiff(diff: String): List<Hunk> {
    val hunks = mutableListOf<Hunk>()
    var current: MatchResult? = null
    val lines = mutableListOf<String>()
    fun flush() {
      val m = current ?: return
      hunks += Hunk(
        m.groupValues[1].toInt(), m.groupValues[2].ifEmpty { "1" }.toInt(),
        m.groupValues[3].toInt(), m.groupValues[4].ifEmpty { "1" }.toInt(),
        lines.joinToString("\n"),
      )
      lines.clear()
    }
    for (line in diff.lines()) {
      val m = header.matchEntire(line)
      if (m != null) {
        flush()
        current = m
      } else if (current != null && !line.startsWith("\\")) {
        lines += line
      }
    }
    flush()
    return hunks
  }

  /** The lines of [text], each with its separator ("\n", "\r\n" or "\r") kept; the last may have none. */
  fun splitWithLineSeparators(text: String): List<String> = Regex("[^\r\n]*(?:\r\n|\r|\n)|[^\r\n]+$").findAll(text).map { it.value }.toList()
}
