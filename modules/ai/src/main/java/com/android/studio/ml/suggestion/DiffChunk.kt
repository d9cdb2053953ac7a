package com.android.studio.ml.suggestion

import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.prediction.LineType

/**
 * A changed run of lines: [originalLineCount] lines from [originalStartLine] (0-based) of the original text become
 * [newContent] (written from its callers, 007's BotDiffUtils.kt).
 */
data class DiffChunk(val originalStartLine: Int, val originalLineCount: Int, val newContent: String)

/** The changes that make [original] into [new], from the next-edit diff of the two texts. */
fun createDiffChunks(original: String, new: String): List<DiffChunk> =
  Diff.calculateDiff(original, new).chunks.map { chunk ->
    DiffChunk(chunk.oldStart - 1, chunk.oldLength, chunk.lines.filter { it.type == LineType.ADDED }.joinToString("") { it.content })
  }
