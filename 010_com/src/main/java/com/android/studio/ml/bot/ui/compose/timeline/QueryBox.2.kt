package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.keymap.KeymapManager
import java.awt.event.InputEvent
import javax.swing.KeyStroke

// Whether this key-down event is bound to a paste action in the active keymap.
private fun KeyEvent.isPasteShortcutPressed(): Boolean {
  // Only key-down counts, so one press is matched once and key-up events never trigger paste.
  if (type != KeyEventType.KeyDown) return false
  val keyMap = KeymapManager.getInstance().activeKeymap
  val awtModifiers = this.toAwtKeyEventModifiers()
  // The key property of KeyEvent is already an InputEvent key code.
  val keyStroke =
    KeyStroke.getKeyStroke(this.key.keyCode.toInt(), awtModifiers, false)

  val actionIds = keyMap.getActionIds(keyStroke)

  // A stroke may map to several actions; matching any of the paste ids lets keymaps that bind only
  // the editor variants still count.
  return actionIds.any { actionId ->
    actionId == IdeActions.ACTION_PASTE ||
      actionId == "EditorPaste" ||
      actionId == "EditorPasteSimple"
  }
}

/**
 * Builds the extended *_DOWN_MASK bits that KeyStroke expects, e.g. Ctrl+Shift gives
 * CTRL_DOWN_MASK or SHIFT_DOWN_MASK.
 */
private fun KeyEvent.toAwtKeyEventModifiers(): Int {
  var modifiers = 0
  if (this.isCtrlPressed) modifiers = modifiers or InputEvent.CTRL_DOWN_MASK
  if (this.isMetaPressed) modifiers = modifiers or InputEvent.META_DOWN_MASK
  if (this.isAltPressed) modifiers = modifiers or InputEvent.ALT_DOWN_MASK
  if (this.isShiftPressed) modifiers = modifiers or InputEvent.SHIFT_DOWN_MASK
  return modifiers
}
