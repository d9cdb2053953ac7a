// Stand-in for the IntelliJ Platform's com.intellij.openapi.keymap.Keymap: action ids and their shortcut texts.
package com.intellij.openapi.keymap

class Keymap(val name: String) {
  private val shortcuts = mutableMapOf<String, MutableList<String>>()

  fun getShortcuts(actionId: String): List<String> = shortcuts[actionId].orEmpty()

  fun addShortcut(actionId: String, shortcut: String) {
    shortcuts.getOrPut(actionId) { mutableListOf() } += shortcut
  }

  /** The actions bound to [keyStroke] (their shortcut texts in KeyStroke's form, e.g. "ctrl V"). */
  fun getActionIds(keyStroke: javax.swing.KeyStroke): Array<String> =
    shortcuts.filterValues { texts -> texts.any { javax.swing.KeyStroke.getKeyStroke(it) == keyStroke } }.keys.toTypedArray()

  fun removeAllActionShortcuts(actionId: String) {
    shortcuts.remove(actionId)
  }
}
