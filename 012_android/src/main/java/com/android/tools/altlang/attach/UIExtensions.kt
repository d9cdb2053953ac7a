/*
 * Extensions that attach lambda callbacks to Swing components. One fires on each key press and
 * ignores typed and released events. The other fires on any change to a text component's document.
 */
package com.android.tools.altlang.attach

import com.intellij.ui.DocumentAdapter
import java.awt.Component
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import javax.swing.event.DocumentEvent
import javax.swing.text.JTextComponent

fun Component.onKeyPressed(action: (e: KeyEvent) -> Unit) {
  this.addKeyListener(object :
    KeyListener {
    override fun keyTyped(e: KeyEvent?) {
    }

    override fun keyPressed(e: KeyEvent) {
      action(e)
    }

    override fun keyReleased(e: KeyEvent?) {
    }
  })
}

fun JTextComponent.onTextChange(action: (e: DocumentEvent) -> Unit) =
  this.document.addDocumentListener(object : DocumentAdapter() {
    override fun textChanged(e: DocumentEvent) {
      action(e)
    }
  })
