package com.google.tools.aiplugin.editor.prediction

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant

/** The kind of one line of a unified diff hunk: ' ', '+' or '-'. */
enum class LineType {
  CONTEXT,
  ADDED,
  REMOVED,
}

/** One line of a hunk; [content] keeps its trailing newline, if the line has one. */
data class DiffLine(val type: LineType, val content: String)

/** One hunk: its 1-based start lines and lengths on the old and new side, and its lines. */
data class DiffChunk(val oldStart: Int, val oldLength: Int, val newStart: Int, val newLength: Int, val lines: List<DiffLine>)

/** A `---`/`+++` header: the file's path, its modification time and the editor's modification stamp. */
data class FileHeader(val path: String, val time: Instant? = null, val stamp: Long? = null)

/** The header time as [Diff.dateTimeFormat] writes it (in UTC). */
fun Instant.format(formatter: DateTimeFormatter): String = formatter.format(toJavaInstant().atZone(ZoneOffset.UTC))
