// Stand-in for the IntelliJ Platform's com.intellij.util.ui.components.BorderLayoutPanel.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel

/**
 * A BorderLayout panel whose adders return it for chaining.
 */
open class BorderLayoutPanel : JPanel(BorderLayout()) {
  fun addToTop(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.NORTH) }

  fun addToCenter(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.CENTER) }

  fun addToLeft(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.WEST) }
}
