// Stand-in for the IntelliJ Platform's com.intellij.ui.SeparatorComponent: a horizontal line in a colour.
package com.intellij.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent

class SeparatorComponent(private val aboveGap: Int, private val belowGap: Int, private val lineColor: Color?, private val shadowColor: Color?) : JComponent() {
  override fun getPreferredSize(): Dimension = Dimension(1, aboveGap + 1 + belowGap)

  override fun paintComponent(g: Graphics) {
    g.color = lineColor ?: foreground
    g.drawLine(0, aboveGap, width, aboveGap)
  }
}
