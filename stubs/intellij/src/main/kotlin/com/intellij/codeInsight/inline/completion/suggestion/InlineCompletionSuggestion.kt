// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion:
// a provider's answer, as variants (the handler shows the first).
package com.intellij.codeInsight.inline.completion.suggestion

interface InlineCompletionSuggestion {
  suspend fun getVariants(): List<InlineCompletionVariant>

  object Empty : InlineCompletionSuggestion {
    override suspend fun getVariants(): List<InlineCompletionVariant> = emptyList()
  }
}
