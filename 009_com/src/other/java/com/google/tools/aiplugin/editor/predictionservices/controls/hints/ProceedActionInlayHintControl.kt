/*
 * Keeps at most one inline component inlay with the proceed hint at the offset given by
 * offsetSupplier, and re-checks that offset on every document change. When the supplied offset
 * differs from the current inlay's offset, the old inlay is disposed and a new one is added; an
 * equal offset leaves the inlay alone. The listener and each inlay are tied to this object, so
 * disposing it removes both.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.hints

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ComponentInlayAlignmentCompat
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer

/**
 * Displays the proceed hint as an inlay, moving it as the user types. Since it reappears on
 * document update events, we need to track the lifetime of the inlay.
 */
internal class ProceedActionInlayHintControl(
  private val editor: Editor,
  parentDisposable: Disposable,
  private val offsetSupplier: () -> Int,
  private val hintText: String,
) : Disposable.Default {

  /**
   * Current inlay. It is null before the first add, after a failed add, or during replacement.
   */
  private var inlay: Inlay<*>? = null

  init {
    Disposer.register(parentDisposable, this)
    // The listener is registered with this as its disposable, so it is removed when this is
    // disposed.
    editor.document.addDocumentListener(
      object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          updateInlay()
        }
      },
      this,
    )
    // Places the hint once up front; later updates come only from document edits.
    updateInlay()
  }

  private fun updateInlay() {
    val desiredInlayOffset = offsetSupplier()
    // A missing inlay gives a null offset, which never equals an Int, so an absent inlay always
    // triggers an add.
    if (inlay?.offset != desiredInlayOffset) {
      inlay?.let { Disposer.dispose(it) }
      inlay = null

      // If the add returns null, no inlay is kept until the next document change retries.
      val localInlay =
        addComponentInlay(
          editor,
          desiredInlayOffset,
          InlayProperties(),
          ProceedActionHintComponent(editor, hintText),
          ComponentInlayAlignmentCompat.INLINE_COMPONENT,
        ) ?: return

      // tryRegister fails if this is already disposed; the fresh inlay is then disposed at once so
      // it cannot outlive the control.
      if (Disposer.tryRegister(this, localInlay)) {
        inlay = localInlay
      } else {
        Disposer.dispose(localInlay)
      }
    }
  }
}
