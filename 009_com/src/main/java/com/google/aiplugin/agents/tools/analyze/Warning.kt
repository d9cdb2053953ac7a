package com.google.aiplugin.agents.tools.analyze

/** A problem the critic found in a file: what it says, how bad it is, and where (offsets, -1 when unknown). */
data class Warning(
  val description: String,
  val severity: Severity,
  val startOffset: Int = -1,
  val endOffset: Int = -1,
) : Comparable<Warning> {
  /** From the worst down, so `severity <= minSeverity` keeps a problem at least as bad as the minimum. */
  enum class Severity { ERROR, WARNING, WEAK_WARNING }

  override fun compareTo(other: Warning): Int =
    compareValuesBy(this, other, { it.severity }, { it.startOffset }, { it.description })

  /** "error at line 3: description", the line counted in [fileText] when it and the offset are known. */
  fun describe(fileText: String?): String {
    val line = if (fileText != null && startOffset in 0..fileText.length) " at line ${fileText.take(startOffset).count { it == '\n' } + 1}" else ""
    return "${severity.name.lowercase().replace('_', ' ')}$line: $description"
  }
}
