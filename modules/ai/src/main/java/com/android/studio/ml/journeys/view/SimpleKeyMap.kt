/*
 * Matches key presses against shortcuts made of one key and an exact set of modifiers.
 * createShortcut builds a Shortcut from varargs, and isKeyDown is then checked against each
 * incoming event.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** The key shortcuts of the Journeys editor's action cards: a key with exactly the given modifiers. */
class SimpleKeyMap {
  enum class Modifier { Shift, Ctrl, Alt, Meta }

  class Shortcut(private val key: Key, private val modifiers: Set<Modifier>) {
    /**
     * Matches only KeyDown events, and each modifier must be held exactly when it is in the set;
     * so Ctrl+Shift+Up does not trigger a Ctrl+Up shortcut.
     */
    fun isKeyDown(event: KeyEvent): Boolean =
      event.type == KeyEventType.KeyDown && event.key == key &&
        event.isShiftPressed == Modifier.Shift in modifiers && event.isCtrlPressed == Modifier.Ctrl in modifiers &&
        event.isAltPressed == Modifier.Alt in modifiers && event.isMetaPressed == Modifier.Meta in modifiers
  }

  /**
   * Repeated modifiers collapse into the set; passing none means no modifier may be held.
   */
  fun createShortcut(key: Key, vararg modifiers: Modifier): Shortcut = Shortcut(key, modifiers.toSet())
}
