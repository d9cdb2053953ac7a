/*
 * Lets the inline completion framework shorten an SML suggestion by rebuilding the element with
 * its first character dropped and all other fields carried over unchanged.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.completion.SmlInlineCompletionProvider.SmlInlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator

internal class SmlInlineCompletionElementManipulator : InlineCompletionElementManipulator {

  override fun isApplicable(element: InlineCompletionElement): Boolean {
    return element is SmlInlineCompletionElement
  }

  override fun truncateFirstSymbol(element: InlineCompletionElement): InlineCompletionElement? {
    // This cast assumes isApplicable was checked first; any other element type throws
    // ClassCastException.
    element as SmlInlineCompletionElement
    // Empty text has no first symbol, so null is returned instead.
    if (element.text.isEmpty()) {
      return null
    }
    return SmlInlineCompletionElement(
      element.text.drop(1),
      element.completionResponse,
      element.suggestionIndex,
      element.requestStartTime,
      element.modelId,
      element.trigger,
      element.mimeType,
    )
  }
}
