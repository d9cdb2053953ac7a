// Stand-in for the IntelliJ Platform's com.intellij.ide.ui.UISettings: the UI font the user chose, here the
// look and feel's label font.
package com.intellij.ide.ui

import javax.swing.UIManager

class UISettings {
  val fontFace: String?
    get() = UIManager.getFont("Label.font")?.family

  val fontSize: Int
    get() = UIManager.getFont("Label.font")?.size ?: 0

  companion object {
    private val instance = UISettings()

    @JvmStatic fun getInstance(): UISettings = instance
  }
}
