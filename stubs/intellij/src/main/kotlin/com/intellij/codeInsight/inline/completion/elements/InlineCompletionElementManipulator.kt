// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator:
// shortens a shown element when the user types its first character (extension point
// `com.intellij.inline.completion.element.manipulator`).
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.openapi.extensions.ExtensionPointName

interface InlineCompletionElementManipulator {
  fun isApplicable(element: InlineCompletionElement): Boolean

  /** The element without its first character; null when nothing is left. */
  fun truncateFirstSymbol(element: InlineCompletionElement): InlineCompletionElement?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<InlineCompletionElementManipulator> =
      ExtensionPointName.create("com.intellij.inline.completion.element.manipulator")
  }
}
