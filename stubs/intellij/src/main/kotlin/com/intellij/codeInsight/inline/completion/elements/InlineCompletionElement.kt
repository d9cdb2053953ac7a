// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement: a
// piece of a suggestion.
package com.intellij.codeInsight.inline.completion.elements

interface InlineCompletionElement {
  val text: String
}
