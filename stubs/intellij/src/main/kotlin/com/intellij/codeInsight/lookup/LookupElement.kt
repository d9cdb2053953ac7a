// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupElement: an item of a completion list.
package com.intellij.codeInsight.lookup

abstract class LookupElement {
  abstract val lookupString: String

  /** Shown after the item's name. */
  open val tailText: String? get() = null

  /** Inserts the chosen item: by default its [lookupString] in place of the typed prefix. */
  open fun handleInsert(context: com.intellij.codeInsight.completion.InsertionContext) {
    context.editor.document.replaceString(context.startOffset, context.tailOffset, lookupString)
    context.editor.caretModel.moveToOffset(context.startOffset + lookupString.length)
  }
}
