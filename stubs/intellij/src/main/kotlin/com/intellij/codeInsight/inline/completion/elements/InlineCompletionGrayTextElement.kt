// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement:
// text shown in grey at the caret.
package com.intellij.codeInsight.inline.completion.elements

class InlineCompletionGrayTextElement(override val text: String) : InlineCompletionElement
