// Stand-in for the IntelliJ Platform's com.intellij.util.ui.GraphicsUtil: antialiasing set-up for painting.
package com.intellij.util.ui

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

object GraphicsUtil {
  /** Antialiased text on [g]. */
  @JvmStatic
  fun setupAntialiasing(g: Graphics) {
    (g as? Graphics2D)?.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
  }

  /** Antialiased shapes and text on [g]. */
  @JvmStatic
  fun setupAAPainting(g: Graphics) {
    (g as? Graphics2D)?.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    setupAntialiasing(g)
  }
}
