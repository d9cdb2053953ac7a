package com.android.tools.asfp.soong.build

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key

/**
 * Filters and accumulates process output to only include lines accepted by [keep],
 * combining messages that may be split across multiple calls to [onTextAvailable] before
 * newlines are reached.
 */
class BuildGoalsListener : ProcessListener {

    private val lines = StringBuilder()
    /**
     * Text after the last line break, per stream, so a line split across events is joined before
     * filtering.
     */
    private val unfinished = HashMap<Key<*>, String>()
    val output: String
        /**
         * Unterminated tails are included too, each given a trailing newline.
         */
        @Synchronized get() = lines.toString() + unfinished.values.filter(::keep).joinToString("") { "$it\n" }

    @Synchronized override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        val line = (unfinished.remove(outputType) ?: "") + event.text
        // Index just past the last CR or LF; 0 when none, so all text stays unfinished.
        val nl = line.indexOfLast { it == '\n' || it == '\r' } + 1
        line.substring(0, nl).lineSequence()
            .filter(::keep)
            .forEach { lines.append(it).append('\n') }
        if (nl < line.length) unfinished[outputType] = line.substring(nl)
    }

    internal fun keep(line: String) =
        line.contains(other = BuildGoals.TOO_LONG_MESSAGE, ignoreCase = true) ||
            line.contains(other = "unknown target")
}
