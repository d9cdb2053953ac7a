// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.BulkAwareDocumentListener: a document listener
// told of each change outside bulk updates (this host makes none), with Simple's per-document form.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

interface BulkAwareDocumentListener : DocumentListener {
  override fun documentChanged(event: DocumentEvent) {
    documentChangedNonBulk(event)
  }

  fun documentChangedNonBulk(event: DocumentEvent) {}

  /** Told of the changed document only. */
  abstract class Simple : BulkAwareDocumentListener {
    override fun documentChangedNonBulk(event: DocumentEvent) {
      afterDocumentChange(event.document)
    }

    open fun afterDocumentChange(document: Document) {}
  }
}
