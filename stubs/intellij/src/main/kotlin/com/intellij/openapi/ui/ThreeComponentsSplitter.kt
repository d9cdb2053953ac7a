// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ThreeComponentsSplitter: up to three components side by
// side (or one above the other), the first and last with their sizes.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane

class ThreeComponentsSplitter(private val vertical: Boolean = false, onePixelDividers: Boolean = false) : JPanel(BorderLayout()) {
  private val split = JSplitPane(if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT).apply { resizeWeight = 0.5 }

  var isHonorComponentsMinimumSize: Boolean = false

  var firstComponent: JComponent? = null
    set(value) { field = value; split.leftComponent = value }

  var innerComponent: JComponent? = null

  var lastComponent: JComponent? = null
    set(value) { field = value; split.rightComponent = value }

  var firstSize: Int = 0
    set(value) { field = value; if (value > 0) split.dividerLocation = value }

  var lastSize: Int = 0
    set(value) { field = value; lastComponent?.preferredSize = if (vertical) Dimension(0, value) else Dimension(value, 0) }

  init {
    add(split, BorderLayout.CENTER)
  }
}
