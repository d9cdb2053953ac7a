// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.DebouncedInlineCompletionProvider: a
// provider that waits its debounce delay before it is asked, unless the request is forced. A newer request cancels the
// waiting one (the handler cancels its job).
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import kotlin.time.Duration
import kotlinx.coroutines.delay

abstract class DebouncedInlineCompletionProvider : InlineCompletionProvider {
  abstract suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion?

  abstract suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration

  open fun shouldBeForced(request: InlineCompletionRequest): Boolean = false

  override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
    if (!shouldBeForced(request)) delay(getDebounceDelay(request))
    return getSuggestionDebounced(request) ?: InlineCompletionSuggestion.Empty
  }
}
