// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ShortcutSet: the keystrokes that run an action.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

interface ShortcutSet {
  val keyStrokes: List<KeyStroke>
}
