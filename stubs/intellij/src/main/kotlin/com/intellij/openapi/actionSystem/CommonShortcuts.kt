// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.CommonShortcuts: shortcut sets many actions share
// (the menu shortcut key is Cmd on macOS and Ctrl elsewhere).
package com.intellij.openapi.actionSystem

import java.awt.Toolkit
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object CommonShortcuts {
  private val menuMask: Int
    get() = runCatching { Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx }.getOrDefault(KeyEvent.CTRL_DOWN_MASK)

  @JvmStatic fun getCtrlEnter(): ShortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, menuMask))
}
