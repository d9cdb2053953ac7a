package com.android.studio.ml.journeys

/** The kinds of entries of a journey's action list. */
enum class Action { ACTION }

/** One entry of a journey: its kind and its prompt as the file holds it. */
data class ActionData(val type: Action, val rawPrompt: String) {
  /** The prompt as the editor shows it: each line without the file's indentation. */
  val prettyPrintedPrompt: String
    get() = rawPrompt.lines().joinToString("\n") { it.trim() }.trim()
}
