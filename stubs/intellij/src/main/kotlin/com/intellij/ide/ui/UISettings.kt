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

    /** Turns on text antialiasing for [g]. */
    @JvmStatic
    fun setupAntialiasing(g: java.awt.Graphics) {
      (g as? java.awt.Graphics2D)?.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    }
  }
}
