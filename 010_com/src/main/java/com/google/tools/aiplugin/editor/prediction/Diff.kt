package com.google.tools.aiplugin.editor.prediction

import java.text.ParsePosition
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import kotlinx.datetime.toKotlinInstant

/**
 * Represents a diff in a document.
 * This is parsed from a string representation as it would be
 * output by the unified diff command-line tool.
 *
 * @property chunks The list of diff chunks that make up this diff.
 * @property oldFile The header of the "old" file, as specified by the `---` header line.
 * @property newFile The header of the "new" file, as specified by the `+++` header line.
 */
class Diff(val chunks: List<DiffChunk>, val oldFile: FileHeader? = null, val newFile: FileHeader? = null) {
  companion object {
    val dateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS Z")
    private val parseDateTimeFormat: DateTimeFormatter = DateTimeFormatterBuilder()
      .appendPattern("yyyy-MM-dd HH:mm:ss")
      .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
      .appendPattern(" Z")
      .toFormatter()
    /**
     * The path is a single whitespace-free token. The optional rest holds the timestamp and stamp,
     * and is "" when absent.
     */
    val fileRegex = """^(\+\+\+|---)\s+(\S+)(\s+.+)?$""".toRegex()
    val hunkHeaderRegex = "^@@ -(\\d+),?(\\d*) \\+(\\d+),?(\\d*) @@.*".toRegex()

    /**
     * Each line keeps its "\n", so joining the parts with "" restores the text exactly. A trailing
     * "\n" leaves an empty last part, which is dropped. "a\nb\n" gives ["a\n", "b\n"], "a\nb"
     * gives ["a\n", "b"], and "" gives an empty list.
     */
    private fun splitWithNewLines(document: String): List<String> {
      val rawLines = document.lines()
      val lines = rawLines.mapIndexed { i, s -> if (i < rawLines.size - 1) "$s\n" else s }.toMutableList()
      if (rawLines.last() == "") lines.removeLast()
      return lines
    }

    fun parseDiff(diffText: String): Diff {
      val parsedChunks = mutableListOf<DiffChunk>()
      val lines = diffText.lines()

      var oldFile: FileHeader? = null
      var newFile: FileHeader? = null

      var i = 0
      while (i < lines.size) {
        val line = lines[i]
        val match = hunkHeaderRegex.find(line)
        if (match != null) {
          val groups = match.destructured.toList()
          val oldStart = groups[0].toInt()
          // A unified hunk header may omit the length, which then means 1.
          val oldLength = groups[1].ifEmpty { "1" }.toInt()
          val newStart = groups[2].toInt()
          val newLength = groups[3].ifEmpty { "1" }.toInt()
          i++

          val chunkLines = mutableListOf<DiffLine>()
          // A hunk ends at the next "@@" line or at the first line not starting with '+', '-', ' '
          // or '\\', an empty line included. The outer loop then re-reads that line.
          while (i < lines.size && !lines[i].startsWith("@@")) {
            val chunkLine = lines.getOrNull(i) ?: break
            val type: LineType
            var skip = 0
            // A newline is appended by default, even to the last line of the diff text.
            var newLine = "\n"
            // A following "\ No newline" marker means this line has no trailing newline
            if (i < lines.size - 1 && lines[i + 1].startsWith('\\')) {
              newLine = ""
              skip++
            }

            when {
              chunkLine.startsWith('+') -> type = LineType.ADDED
              chunkLine.startsWith('-') -> type = LineType.REMOVED
              chunkLine.startsWith(' ') -> type = LineType.CONTEXT
              // A marker is accepted only right after a hunk line, where the check above consumes
              // it.
              chunkLine.startsWith('\\') -> error("No new line marker invalid")
              else -> break
            }
            chunkLines.add(DiffLine(type, chunkLine.substring(1) + newLine))
            i += 1 + skip
          }
          parsedChunks.add(DiffChunk(oldStart, oldLength, newStart, newLength, chunkLines))
          continue
        }
        fileRegex.matchEntire(line)?.destructured?.let { (state, rawPath, rawRemainder) ->
          val parsePosition = ParsePosition(0)
          val path = rawPath.trim()
          val remainder = rawRemainder.trim()
          // On success, parse advances parsePosition past the timestamp; on failure the position
          // stays at 0 and the timestamp is null. The Z in the pattern supplies the offset that
          // Instant.from needs.
          val timestamp = try {
            java.time.Instant.from(parseDateTimeFormat.parse(remainder, parsePosition)).toKotlinInstant()
          } catch (_: Exception) {
            null
          }
          // Whatever the timestamp did not consume is read as the numeric stamp. A blank rest
          // gives null, and non-numeric text makes toLong throw.
          val filestamp = remainder.substring(parsePosition.index).trim().takeIf { it.isNotBlank() }?.toLong()
          val header = FileHeader(path, timestamp, filestamp)

          if (state == "---") oldFile = header
          else if (state == "+++") newFile = header
        }

        i++
      }

      return Diff(parsedChunks, oldFile, newFile)
    }

    fun calculateDiff(docBefore: String, docAfter: String, oldFile: FileHeader? = null, newFile: FileHeader? = null): Diff {
      val beforeLines = splitWithNewLines(docBefore)
      val afterLines = splitWithNewLines(docAfter)

      // Find the start of differences
      var firstDiff = 0
      // Lines are compared with their newlines, so a last line lacking "\n" differs from the same
      // text with one.
      while (firstDiff < beforeLines.size && firstDiff < afterLines.size && beforeLines[firstDiff] == afterLines[firstDiff])
        firstDiff++

      // Find the end of differences
      var lastDiffBefore = beforeLines.size - 1
      var lastDiffAfter = afterLines.size - 1
      // The loop stops at firstDiff, so the common suffix never overlaps the common prefix.
      // Example: a/b/c against a/x/c gives firstDiff 1 and both ends 1, so the chunk is @@ -2,1
      // +2,1 @@.
      while (lastDiffBefore >= firstDiff && lastDiffAfter >= firstDiff && beforeLines[lastDiffBefore] == afterLines[lastDiffAfter]) {
        lastDiffBefore--
        lastDiffAfter--
      }

      val removed = beforeLines.subList(firstDiff, lastDiffBefore + 1)
      val added = afterLines.subList(firstDiff, lastDiffAfter + 1)

      // Construct a diff chunk for the differences found (if any)
      if (removed.isEmpty() && added.isEmpty())
        return Diff(emptyList(), oldFile, newFile)

      val diffLines = mutableListOf<DiffLine>()
      removed.forEach { diffLines.add(DiffLine(LineType.REMOVED, it)) }
      added.forEach { diffLines.add(DiffLine(LineType.ADDED, it)) }
      // This builds a single chunk with no context lines. oldStart is firstDiff + 1 even when
      // nothing is removed, since apply copies oldStart - 1 lines before a chunk.
      val chunks = listOf(DiffChunk(firstDiff + 1, removed.size, firstDiff + 1, added.size, diffLines))

      return Diff(chunks, oldFile, newFile)
    }

    fun createFile(header: FileHeader, content: String): Diff {
      var lines = content.lines().mapIndexed { i, s -> if (i < content.lines().size - 1) "$s\n" else s }
      if (content.endsWith("\n")) lines = lines.subList(0, lines.size - 1)
      val size = lines.size
      val diffLines = lines.map { DiffLine(LineType.ADDED, it) }
      // oldStart 0 makes apply copy nothing before the chunk. Empty content yields one added empty
      // line.
      val chunks = listOf(DiffChunk(0, 0, 1, size, diffLines))
      val oldFile = FileHeader("/dev/null")
      return Diff(chunks, oldFile, header)
    }
  }

  /**
   * Applies the changes described by this diff to the given document, and returns the new document.
   *
   * @param document the original document
   * @return the new document with the changes applied
   * @throws IllegalStateException if there are problems with applying the diff
   */
  fun apply(document: String): String {
    val lines = splitWithNewLines(document)

    val result = mutableListOf<String>()  // List to build the new document

    var index = 0  // Current line index in the original document

    // index is the 0-based original line, so a chunk at oldStart 5 first copies indices 0 to 3.
    for (chunk in chunks.sortedBy { it.oldStart }) {
      // Add all lines up to the start of this chunk
      while (index < chunk.oldStart - 1) {
        if (index < lines.size) {
          result.add(lines[index])
          index++
        } else {
          throw IllegalStateException("Document shorter than expected")
        }
      }

      // Apply this chunk
      for (line in chunk.lines.filter { it.type != LineType.ADDED }) {
        if (index < lines.size) {
          val originalLine = lines[index]
          if (line.content == originalLine) {
            index++
          } else {
            throw IllegalStateException("Expected at line $line:\n${line.content}\nFound:\n$originalLine")
          }
        } else {
          throw IllegalStateException("Expected line:\n${line.content}\nGot end of document")
        }
      }
      for (line in chunk.lines.filter { it.type != LineType.REMOVED }) {
        result.add(line.content)
      }
    }

    // Add remaining lines
    result.addAll(lines.subList(index, lines.size))

    // Lines carry their own newlines, so they are joined with no separator.
    return result.joinToString("")
  }

  /**
   * Returns the string representation of this diff in the unified format.
   *
   * @return the string representation of this diff
   */
  override fun toString(): String {
    // An empty diff prints a fixed marker and no file headers.
    if (chunks.isEmpty()) return "--- (empty diff) ---"
    // The output is trimmed at the end, so it never ends in "\n".
    return buildString {
      oldFile?.run { append("--- $path ${time?.format(dateTimeFormat) ?: ""} ${stamp ?: ""}".trim()).also { append('\n') } }
      newFile?.run { append("+++ $path ${time?.format(dateTimeFormat) ?: ""} ${stamp ?: ""}".trim()).also { append('\n') } }
      chunks.sortedBy { it.oldStart }.forEach { chunk ->
        append("@@ -${chunk.oldStart},${chunk.oldLength} +${chunk.newStart},${chunk.newLength} @@\n")
        chunk.lines.forEach { line ->
          when (line.type) {
            LineType.CONTEXT -> append(' ').append(line.content)
            LineType.ADDED -> append('+').append(line.content)
            LineType.REMOVED -> append('-').append(line.content)
          }
          // A line without a trailing "\n" gets the marker that parseDiff reads back as "no
          // newline".
          if (!line.content.endsWith('\n'))
            append("\n\\ No newline at end of file\n")
        }
      }
    }.trimEnd('\n')
  }

  /**
   * A length is 1 on each side the line occupies and 0 otherwise.
   */
  data class SingleDiffChunk(val type: LineType, val content: String, val oldStart: Int, val oldLength: Int, val newStart: Int, val newLength: Int)

  fun flatten(): List<SingleDiffChunk> {
    // Since there is a one-to-one association between lines in a diff and
    // lines in the file, a single DiffChunk does not really have much more
    // value than the set of changed lines and their type (+, -, space) in it.
    // Therefore, we try to "flatten" all the chunks here, making it much easier
    // to handle.
    //
    // The one thing that we do lose here is that the file itself may not have
    // a newline at the end (which is indicated by special lines in a DiffChunk)
    // Just pretend that the newline is present for simplification
    val singleChunks = mutableListOf<SingleDiffChunk>()
    chunks.forEach { chunk ->
      var currentOld = chunk.oldStart
      var currentNew = chunk.newStart

      // Example: @@ -5,2 +5,2 @@ with " a", "-b", "+c" gives (5,1,5,1), (6,1,6,0) and (7,0,6,1).
      chunk.lines.forEach { line ->
        when (line.type) {
          LineType.CONTEXT -> {
            singleChunks.add(SingleDiffChunk(line.type, line.content, currentOld, 1, currentNew, 1))
            currentOld++
            currentNew++
          }

          LineType.ADDED -> {
            singleChunks.add(SingleDiffChunk(line.type, line.content, currentOld, 0, currentNew, 1))
            currentNew++
          }

          LineType.REMOVED -> {
            singleChunks.add(SingleDiffChunk(line.type, line.content, currentOld, 1, currentNew, 0))
            currentOld++
          }
        }
      }
    }
    return singleChunks
  }

  private fun reconstruct(flattened: List<SingleDiffChunk>): List<DiffChunk> {
    if (flattened.isEmpty()) return emptyList()

    val ret = mutableListOf<DiffChunk>()
    var oldStart = flattened[0].oldStart
    var oldLength = flattened[0].oldLength
    var newStart = flattened[0].newStart
    var newLength = flattened[0].newLength
    var lines = mutableListOf(DiffLine(flattened[0].type, flattened[0].content))
    for (i in 1..flattened.lastIndex) {
      val line = flattened[i]
      // An entry is merged when it starts where the running chunk ends on both sides. The flatten
      // example rebuilds to @@ -5,2 +5,2 @@.
      if (line.oldStart == oldStart + oldLength && line.newStart == newStart + newLength) {
        oldLength += line.oldLength
        newLength += line.newLength
        lines.add(DiffLine(line.type, line.content))
      } else {
        ret.add(DiffChunk(oldStart, oldLength, newStart, newLength, lines))
        oldStart = line.oldStart
        oldLength = line.oldLength
        newStart = line.newStart
        newLength = line.newLength
        lines = mutableListOf(DiffLine(line.type, line.content))
      }
    }
    ret.add(DiffChunk(oldStart, oldLength, newStart, newLength, lines))
    return ret
  }

  /**
   * Maps a line number in the old file to the corresponding line number in the new file after applying this diff.
   *
   * @param line The line number in the old file to map (1-based indexing)
   * @return The corresponding line number in the new file after diff application
   */
  fun mapOldToNew(line: Int): Int {
    var delta = 0
    for (chunk in this.chunks) {
      // The early return relies on chunks being in ascending oldStart order.
      if (line < chunk.oldStart) {
        return line + delta
      }
      if (line < chunk.oldStart + chunk.oldLength) {
        var oL = chunk.oldStart
        var nL = chunk.newStart
        for (chunkLine in chunk.lines) {
          when (chunkLine.type) {
            LineType.CONTEXT -> {
              if (oL == line) return nL
              oL++
              nL++
            }
            LineType.ADDED -> nL++
            LineType.REMOVED -> {
              // A removed line maps to the new line that now takes its place.
              if (oL == line) return nL
              oL++
            }
          }
        }
      }
      delta = chunk.newStart + chunk.newLength - (chunk.oldStart + chunk.oldLength)
    }

    return line + delta
  }

  /**
   * Maps a line number in the new file to the corresponding line number in the old file before applying this diff.
   *
   * @param line The line number in the new file to map (1-based indexing)
   * @return The corresponding line number in the old file before diff application
   */
  fun mapNewToOld(line: Int): Int {
    var delta = 0
    for (chunk in this.chunks) {
      if (line < chunk.newStart) {
        return line + delta
      }
      if (line < chunk.newStart + chunk.newLength) {
        var oL = chunk.oldStart
        var nL = chunk.newStart
        for (chunkLine in chunk.lines) {
          when (chunkLine.type) {
            LineType.CONTEXT -> {
              if (nL == line) return oL
              oL++
              nL++
            }
            LineType.ADDED -> {
              // An added line maps to the old line it was inserted before.
              if (nL == line) return oL
              nL++
            }
            LineType.REMOVED -> oL++
          }
        }
      }
      // The last chunk's end offsets already carry all earlier shifts.
      delta = chunk.oldStart + chunk.oldLength - (chunk.newStart + chunk.newLength)
    }

    return line + delta
  }

  fun squash(other: Diff): Diff {
    // Only ensure compatibility of the lines that are changed. Assume that context lines are always compatible.
    // This is likely to be false in general, but more likely to be true in the use-case where one diff is applied
    // after the other
    val flat1 = flatten()
    val flat2 = other.flatten()

    val squashed = mutableListOf<SingleDiffChunk>()

    // Line numbers are relative to each individual difference until they are applied, so when referring to lines
    // for each difference, only take them relative to the appropriate file
    var ix1 = 0
    var ix2 = 0
    while (true) {
      // CASE 1: If the first diff has a removed line (conflicts with the second diff anyway)
      if (ix1 < flat1.size && (ix2 >= flat2.size || flat1[ix1].type == LineType.REMOVED || (flat2[ix2].oldLength != 0 && flat1[ix1].newStart < flat2[ix2].oldStart))) {
        val line1 = flat1[ix1]
        squashed.add(SingleDiffChunk(line1.type, line1.content, line1.oldStart, line1.oldLength, other.mapOldToNew(line1.newStart), line1.newLength))
        ix1++
      }
      // CASE 2: If the second diff has an added line (conflicts with the first diff anyway)
      else if (ix2 < flat2.size && (ix1 >= flat1.size || flat2[ix2].type == LineType.ADDED || (flat1[ix1].newLength != 0 && flat1[ix1].newStart > flat2[ix2].oldStart))) {
        val line2 = flat2[ix2]
        // Using mapNewToOld here greatly simplifies the expected diff context.
        squashed.add(SingleDiffChunk(line2.type, line2.content, mapNewToOld(line2.oldStart), line2.oldLength, line2.newStart, line2.newLength))
        ix2++
      }
      // At this point, we are left with only context lines (ignoring removals and additions in diff1 and diff2
      // respectively since they have already been processed in the earlier cases). Apply a rough merge of the
      // context lines
      else if (ix1 >= flat1.size || ix2 >= flat2.size) {
        break
      }
      else {
        val line1 = flat1[ix1]
        val line2 = flat2[ix2]
        // Both entries now name the same line of the intermediate text, so their contents must
        // match exactly.
        if (line1.content != line2.content) error("Diff1 and Diff2 are not compatible")

        if (line1.type == LineType.CONTEXT && line2.type == LineType.CONTEXT)
          squashed.add(SingleDiffChunk(LineType.CONTEXT, line1.content, line1.oldStart, line1.oldLength, line2.newStart, line2.newLength))
        else if (line1.type == LineType.CONTEXT && line2.type == LineType.REMOVED)
          squashed.add(SingleDiffChunk(LineType.REMOVED, line1.content, line1.oldStart, line1.oldLength, line2.newStart, line2.newLength))
        else if (line1.type == LineType.ADDED && line2.type == LineType.CONTEXT)
          squashed.add(SingleDiffChunk(LineType.ADDED, line1.content, line1.oldStart, line1.oldLength, line2.newStart, line2.newLength))
        else if (line1.type == LineType.ADDED && line2.type == LineType.REMOVED) {
          // squash is (ideally) not technically accurate in this case if the content of the additions is different
          // the removal. Don't bother trying to include this line for now. The other thing we could do is to try to
          // align the line contents, and make the removal at the old line, and the addition part of a context line
          // in the old lines
        }

        ix1++
        ix2++
      }
    }

    // The old header comes from this diff and the new one from the other, since the result goes
    // from this diff's old text to the other diff's new text.
    return Diff(reconstruct(squashed), oldFile, other.newFile)
  }

  /**
   * Attempts to repair this diff to be applied to the provided document.
   *
   * The repair method works by trying to find a "good" line to match on, taking the largest one, and matching
   * on that. All contiguous chunks' line numbers are adjusted up/down to match the corresponding line. The
   * resulting diff should be applicable to the provided document.
   *
   * @return A diff that is hopefully applicable to the provided document.
   */
  fun repair(document: String): Diff {
    val docLines = splitWithNewLines(document)
    var base = 0
    var delta = 0

    val chunks = mutableListOf<DiffChunk>()
    for (chunk in this.chunks) {
      val lines = mutableListOf<DiffLine>()
      var largestLine = ""
      var largestLineOldOffset = -1
      var oldLength = 0
      var newLength = 0

      val lastDelta = delta
      for (line in chunk.lines) {
        // Blank lines before the first kept line are dropped, whatever their type. They are not
        // counted in the lengths or in delta.
        if (line.content.trim().isEmpty() && lines.isEmpty()) continue
        if (line.type == LineType.CONTEXT && line.content.trim().length > largestLine.trim().length) {
          largestLine = line.content
          largestLineOldOffset = oldLength
        }

        when (line.type) {
          LineType.CONTEXT -> {
            oldLength++
            newLength++
          }
          LineType.ADDED -> {
            delta++
            newLength++
          }
          LineType.REMOVED -> {
            delta--
            oldLength++
          }
        }

        lines.add(line)
      }

      // Try to find base + x
      if (largestLineOldOffset == -1)
        // Every chunk needs a context line to anchor it.
        error("Cannot find any context line to use.")

      // base only moves forward and is not reset per chunk, so each anchor is searched at or after
      // the previous chunk's anchor. The match is exact, newline included.
      while (base < docLines.size && docLines[base] != largestLine) {
        base++
      }

      if (base < docLines.size) {
        val source = base + 1 - largestLineOldOffset
        // lastDelta is the added-minus-removed count of the earlier chunks, taken before this
        // chunk's lines change delta.
        val newChunk = DiffChunk(source, oldLength, source + lastDelta, newLength, lines)
        chunks.add(newChunk)
      }
      else {
        error("Cannot find CONTEXT line:\n${largestLine}")
      }
    }

    return Diff(chunks, oldFile, newFile)
  }
}
