// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.session.InlineCompletionContext: the
// suggestion an editor shows now, and where.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.editor.Editor

class InlineCompletionContext(
  val editor: Editor,
  val provider: InlineCompletionProvider,
  val offset: Int,
  val elements: List<InlineCompletionElement>,
) {
  /** The text on show: the elements' texts. */
  val textToInsert: String
    get() = elements.joinToString("") { it.text }

  companion object {
    /** The context of the suggestion [editor] shows, or null. */
    @JvmStatic
    fun getOrNull(editor: Editor): InlineCompletionContext? = InlineCompletion.getHandlerOrNull(editor)?.context
  }
}
