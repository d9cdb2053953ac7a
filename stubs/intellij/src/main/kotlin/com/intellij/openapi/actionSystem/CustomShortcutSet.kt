// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.CustomShortcutSet: a given list of keystrokes.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

class CustomShortcutSet(vararg keyStrokes: KeyStroke) : ShortcutSet {
  override val keyStrokes: List<KeyStroke> = keyStrokes.toList()
}
