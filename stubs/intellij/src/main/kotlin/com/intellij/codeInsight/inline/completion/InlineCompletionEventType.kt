// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionEventType: what
// happened to a shown suggestion.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement

sealed interface InlineCompletionEventType {
  /** [element] is shown. */
  class Show(val element: InlineCompletionElement, val i: Int) : InlineCompletionEventType

  /** The suggestion was inserted. */
  object Insert : InlineCompletionEventType

  /** The suggestion is no longer shown (inserted or dropped). */
  class Hide(val isCurrentlyNull: Boolean) : InlineCompletionEventType
}
