// Stand-in for the IDE's LLM API ContextCompressionRecorder: told the summary that replaces a compressed part of a
// prompt's history, the messages it replaces, and the first message kept after it.
package com.android.tools.idea.studiobot.prompts

fun interface ContextCompressionRecorder {
  fun recordSummary(summary: String, compressedHistory: List<Prompt.Message>, firstMessageAfterSummary: Prompt.Message?)
}
