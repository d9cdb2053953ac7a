// Stand-in for the IntelliJ Platform's com.intellij.openapi.keymap.KeymapUtil: shortcuts as text.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.KeyboardShortcut
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object KeymapUtil {
  /** "Ctrl+Shift+A", then ", B" for a second keystroke. */
  @JvmStatic
  fun getShortcutText(shortcut: KeyboardShortcut): String =
    listOfNotNull(shortcut.firstKeyStroke, shortcut.secondKeyStroke).joinToString(", ", transform = ::text)

  /** The text of a keyboard [shortcut] (other kinds have none here). */
  @JvmStatic
  fun getShortcutText(shortcut: com.intellij.openapi.actionSystem.Shortcut): String = (shortcut as? KeyboardShortcut)?.let(::getShortcutText) ?: ""

  /** The text of the action [actionId]'s first keyboard shortcut, or "" when it has none. */
  @JvmStatic
  fun getShortcutText(actionId: String): String = getPrimaryShortcut(actionId)?.let(::getShortcutText) ?: ""

  /** The first keyboard shortcut of the action [actionId], or null. */
  @JvmStatic
  fun getPrimaryShortcut(actionId: String): com.intellij.openapi.actionSystem.Shortcut? =
    com.intellij.openapi.actionSystem.ActionManager.getInstance().getKeyboardShortcut(actionId)

  /** "Shift+Enter" for that keystroke. */
  @JvmStatic fun getKeystrokeText(keyStroke: KeyStroke): String = text(keyStroke)

  /** The text of [shortcutSet]'s first keystroke, or "" when it has none. */
  @JvmStatic
  fun getFirstKeyboardShortcutText(shortcutSet: com.intellij.openapi.actionSystem.ShortcutSet): String =
    shortcutSet.keyStrokes.firstOrNull()?.let(::text) ?: ""

  private fun text(stroke: KeyStroke): String =
    (InputEvent.getModifiersExText(stroke.modifiers).takeIf { it.isNotEmpty() }?.let { "$it+" } ?: "") + KeyEvent.getKeyText(stroke.keyCode)
}
