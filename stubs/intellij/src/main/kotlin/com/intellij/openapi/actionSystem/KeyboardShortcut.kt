// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.KeyboardShortcut: one or two keystrokes.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke?) : Shortcut() {
  override fun toString() = listOfNotNull(firstKeyStroke, secondKeyStroke).toString()
}
