// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionInsertHandler: told
// after the handler has inserted an accepted suggestion's elements.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement

interface InlineCompletionInsertHandler {
  fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>)
}
