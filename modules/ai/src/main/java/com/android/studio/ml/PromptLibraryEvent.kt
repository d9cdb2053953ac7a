package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** A use of the prompt library, reported to [MetricsReporter]. */
sealed interface PromptLibraryEvent {
  /** The library was changed; it now holds [totalPromptsInLibrary] prompts. */
  data class PromptLibraryUpdate(val totalPromptsInLibrary: Int) : PromptLibraryEvent

  /** A prompt of the library with [variableCount] variables was used in a file of [language]. */
  data class PromptLibraryInvoke(val language: MimeType?, val variableCount: Int) : PromptLibraryEvent
}
