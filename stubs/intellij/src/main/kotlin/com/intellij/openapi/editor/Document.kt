// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Document: a text, possibly read-only.
package com.intellij.openapi.editor

interface Document {
  val text: String

  val isWritable: Boolean

  fun setText(text: CharSequence)

  /** Replaces the text between the offsets by [s]. */
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) = setText(text.replaceRange(startOffset, endOffset, s))

  val textLength: Int get() = text.length

  /** Tells [listener] of this document's changes until [parentDisposable] is disposed (a document that changes tells them). */
  fun addDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener, parentDisposable: com.intellij.openapi.Disposable) {}
}
