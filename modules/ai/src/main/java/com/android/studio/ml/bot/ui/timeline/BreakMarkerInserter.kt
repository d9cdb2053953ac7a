package com.android.studio.ml.bot.ui.timeline

/** Lets long words of a chat answer wrap: a zero-width space goes after every [MAX_RUN] characters of a word. */
object BreakMarkerInserter {
  private const val MAX_RUN = 30

  fun insertBreakMarkersInLongTokens(text: String): String =
    Regex("\\S{${MAX_RUN + 1},}").replace(text) { token -> token.value.chunked(MAX_RUN).joinToString("\u200B") }
}
