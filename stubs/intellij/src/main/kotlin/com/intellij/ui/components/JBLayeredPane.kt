// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBLayeredPane: a Swing layered pane.
package com.intellij.ui.components

import javax.swing.JLayeredPane

open class JBLayeredPane : JLayeredPane() {
  companion object {
    /** The drag layer of every layered pane (Java's static, reachable through this class). */
    @JvmField val DRAG_LAYER: Int = JLayeredPane.DRAG_LAYER
  }
}
