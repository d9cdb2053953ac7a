package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * Parses kotlinc and javac output into structured diagnostics. Unrecognized lines are skipped; if
 * nothing is recognized, the whole raw output becomes a single error diagnostic, so parsing never
 * throws away the compiler's message.
 */
object FastCompileDiagnosticParser {

  // kotlinc colon form: "file:42:7: error: message", "file://path:10:1: warning: msg",
  // "e: file:42:7: error: msg"
  private val KOTLINC_COLON_REGEX =
    Regex("""^(?:([ewv]):\s+)?(?:file://)?([^:]+):(\d+):(\d+):?\s+(.*)$""")

  // kotlinc parenthesized form: "w: /path/File.kt: (245, 38): message"
  private val KOTLINC_PAREN_REGEX =
    Regex("""^(?:([ewv]):\s+)?(?:file://)?([^:]+):\s*\((\d+),\s*(\d+)\):\s*(.*)$""")

  // javac: "path/File.java:12: error: symbol not found"
  private val JAVAC_REGEX = Regex("""^(?:file://)?([^:]+):(\d+):\s*(error|warning):\s*(.*)$""")

  // Leading severity token in a message ("error:" / "warning:" / "info:").
  private val SEVERITY_TOKEN = Regex("""^(error|warning|info):\s*(.*)$""", RegexOption.IGNORE_CASE)

  fun parse(rawOutput: String, sourceFiles: List<Path> = emptyList()): List<FastCompileDiagnostic> {
    val diags = mutableListOf<FastCompileDiagnostic>()
    val lines = rawOutput.lines()
    var lastJavac = -1
    for ((idx, line) in lines.withIndex()) {
      val trimmed = line.trim()
      if (trimmed.isEmpty()) continue

      // A parenthesized line fails the colon form, since no digits follow the path's colon.
      val kMatch = KOTLINC_COLON_REGEX.find(trimmed) ?: KOTLINC_PAREN_REGEX.find(trimmed)
      if (kMatch != null) {
        val (sevChar, fileStr, lineStr, colStr, rawMsg) = kMatch.destructured
        val severity =
          when {
            // An explicit "w:" prefix wins; otherwise a leading severity word in the message
            // decides, and an "e:" prefix or no marker gives ERROR.
            sevChar == "w" -> "WARNING"
            SEVERITY_TOKEN.find(rawMsg)?.groupValues?.get(1)?.equals("warning", true) == true ->
              "WARNING"
            sevChar == "v" ||
              SEVERITY_TOKEN.find(rawMsg)?.groupValues?.get(1)?.equals("info", true) == true ->
              "INFO"
            else -> "ERROR"
          }
        // Strips that word: "error: unresolved reference" becomes "unresolved reference".
        val msg = SEVERITY_TOKEN.find(rawMsg)?.groupValues?.get(2) ?: rawMsg
        diags +=
          FastCompileDiagnostic(
            file = Path.of(fileStr),
            line = lineStr.toIntOrNull(),
            column = colStr.toIntOrNull(),
            message = msg.trim(),
            severity = severity,
          )
        // A kotlinc line ends any pending javac diagnostic, so later symbol: or location: lines
        // are not attached to it.
        lastJavac = -1
        continue
      }

      val jMatch = JAVAC_REGEX.find(trimmed)
      if (jMatch != null) {
        val (fileStr, lineStr, sevStr, msg) = jMatch.destructured
        // javac prints the source line next and a caret line below it.
        var column: Int? = null
        // The caret sits two lines below; its index in the untrimmed line gives a 1-based column,
        // e.g. index 4 gives column 5.
        val next = lines.getOrNull(idx + 2)
        if (next != null) {
          val pos = next.indexOf('^')
          if (pos >= 0 && next.isNotBlank() && next.trim() == "^") column = pos + 1
        }
        val severity = if (sevStr.equals("warning", true)) "WARNING" else "ERROR"
        diags +=
          FastCompileDiagnostic(
            file = Path.of(fileStr),
            line = lineStr.toIntOrNull(),
            column = column,
            message = msg.trim(),
            severity = severity,
          )
        lastJavac = diags.size - 1
        continue
      }

      // Unmatched lines, such as the source and caret lines, keep lastJavac, so detail lines after
      // them still attach.
      if (
        lastJavac >= 0 && (trimmed.startsWith("symbol:") || trimmed.startsWith("location:"))
      ) {
        diags[lastJavac] =
          diags[lastJavac].copy(message = diags[lastJavac].message + " ($trimmed)")
      }
    }
    if (diags.isEmpty()) {
      diags +=
        FastCompileDiagnostic(
          file = sourceFiles.firstOrNull(),
          line = null,
          column = null,
          message = rawOutput.ifBlank { "Compilation failed with errors" },
          severity = "ERROR",
        )
    }
    return diags
  }
}
