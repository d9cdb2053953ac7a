// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.DefaultInlineCompletionInsertHandler:
// the inserted text is left as the handler put it in (this host formats nothing).
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement

open class DefaultInlineCompletionInsertHandler : InlineCompletionInsertHandler {
  override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {}
}
