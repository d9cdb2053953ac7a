// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.DocumentListener.
package com.intellij.openapi.editor.event

/** Told before and after a document's text changes. */
interface DocumentListener : java.util.EventListener {
  fun beforeDocumentChange(event: DocumentEvent) {}

  fun documentChanged(event: DocumentEvent) {}
}
