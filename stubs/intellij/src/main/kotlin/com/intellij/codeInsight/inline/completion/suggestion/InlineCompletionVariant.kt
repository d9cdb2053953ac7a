// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant:
// one variant of a suggestion: its elements, emitted by the provider's builder.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

class InlineCompletionVariant private constructor(val elements: Flow<InlineCompletionElement>) {
  companion object {
    fun build(buildElements: suspend FlowCollector<InlineCompletionElement>.() -> Unit): InlineCompletionVariant =
      InlineCompletionVariant(flow(buildElements))
  }
}
