package com.android.tools.asfp.soong.build

/**
 * Filters build output to only include error lines.
 *
 * Error blocks are captured from the first line starting with "error:" or containing ": error:"
 * (e.g. "file.cc:10: error: ...") until a line matches [ERROR_CONTINUATION_END]. Lines
 * within a block after the first are included without re-prefixing, preserving the original
 * continuation formatting from the compiler / build tool. Only the first 50 error lines are
 * captured.
 *
 * Lines not belonging to an error block are discarded.
 */
class ErrorLineCollector {

    /**
     * One buffer per stream keeps interleaved stdout and stderr chunks from merging into one line.
     */
    private val partial = mutableMapOf<Boolean, StringBuilder>()
    private val lines = mutableListOf<String>()
    private var inError = false

    /**
     * Accepts a chunk of text from a single stream ([stderr] distinguishes stdout/stderr for
     * line buffering).
     */
    @Synchronized fun accept(text: String, stderr: Boolean) {
        val buf = partial.getOrPut(stderr) { StringBuilder() }
        buf.append(text)
        while (true) {
            val n = buf.indexOf("\n")
            if (n < 0) break
            // Dropping CR lets CRLF output match the same patterns.
            val line = buf.substring(0, n).trimEnd('\r')
            buf.delete(0, n + 1)
            onLine(line)
        }
    }

    /** Returns errors extracted from all [accept] calls. */
    @Synchronized fun text(): String? {
        // Flushes unterminated last lines; clearing keeps a second call from adding them again.
        for (buf in partial.values) {
            if (buf.isNotEmpty()) onLine(buf.toString())
            buf.clear()
        }
        return lines.joinToString("\n").takeIf(String::isNotBlank)
    }

    private fun onLine(line: String) {
        inError = when {
            line.startsWith("error:") || ": error:" in line -> true
            // A block continues until a line matches the end pattern.
            inError -> ERROR_CONTINUATION_END.find(line) == null
            else -> false
        }
        // Lines past 50 are dropped but still update the block state.
        if (inError && lines.size < MAX_ERROR_LINES) {
            lines += line
        }
    }
}
