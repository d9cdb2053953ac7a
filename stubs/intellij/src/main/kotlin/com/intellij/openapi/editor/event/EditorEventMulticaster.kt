// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorEventMulticaster: the listeners of
// every document's changes.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class EditorEventMulticaster {
  private val documentListeners = CopyOnWriteArrayList<DocumentListener>()

  /** Tells [listener] of every document's changes until [parentDisposable] is disposed. */
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    documentListeners += listener
    Disposer.register(parentDisposable) { documentListeners -= listener }
  }

  fun removeDocumentListener(listener: DocumentListener) {
    documentListeners -= listener
  }

  /** The listeners that a document tells of its changes. */
  val listeners: List<DocumentListener>
    get() = documentListeners
}
