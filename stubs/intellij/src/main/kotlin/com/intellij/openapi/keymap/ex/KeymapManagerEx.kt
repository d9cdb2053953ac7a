// Stand-in for the IntelliJ Platform's com.intellij.openapi.keymap.ex.KeymapManagerEx: the keymap manager's full API.
package com.intellij.openapi.keymap.ex

import com.intellij.openapi.keymap.KeymapManager

object KeymapManagerEx {
  @JvmStatic fun getInstanceEx(): KeymapManager = KeymapManager.getInstance()
}
