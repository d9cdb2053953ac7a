package com.android.studio.ml.completion

import com.intellij.codeInsight.inline.completion.DebouncedInlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion

abstract class SmlInlineCompletionProviderBase : DebouncedInlineCompletionProvider() {
  /**
   * Debouncing comes from the superclass; subclasses only implement getSuggestions. A null result
   * means no suggestion.
   */
  override suspend fun getSuggestionDebounced(
    request: InlineCompletionRequest
  ): InlineCompletionSuggestion? {
    return getSuggestions(request)
  }

  /**
   * Returns the complete inline completion suggestions for the provided [request]. It's a suspend
   * function that runs asynchronously.
   */
  abstract suspend fun getSuggestions(
    request: InlineCompletionRequest
  ): InlineCompletionSuggestion?
}
