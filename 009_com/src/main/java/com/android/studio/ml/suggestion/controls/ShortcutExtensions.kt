package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.keymap.KeymapUtil

/**
 * Returns a string representing the shortcut, or "Click here" if the shortcut is null.
 *
 * This function converts the shortcut to a human-readable string.
 */
internal fun Shortcut?.asString(): String {
  if (this == null) {
    return "Click here"
  }

  // Handle some common cases
  when (this.toString()) {
    "[pressed TAB]" -> return "Tab"
    "[pressed ENTER]" -> return "Enter"
    "[shift pressed RIGHT]" -> return "Shift →"
  }

  // Use the built-in logic for simple shortcuts
  return KeymapUtil.getShortcutText(this)
}
