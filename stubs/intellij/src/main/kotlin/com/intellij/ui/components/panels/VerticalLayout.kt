// Stand-in for the IntelliJ Platform's com.intellij.ui.components.panels.VerticalLayout: children one under another,
// each as wide as the container, [gap] pixels apart.
package com.intellij.ui.components.panels

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * Stacks the visible children at their preferred heights, each stretched to the container's inner
 * width, and reports the preferred size as the minimum size too.
 */
open class VerticalLayout(private val gap: Int) : LayoutManager {
  override fun addLayoutComponent(name: String?, comp: Component?) {}

  override fun removeLayoutComponent(comp: Component?) {}

  override fun preferredLayoutSize(parent: Container): Dimension {
    val visible = parent.components.filter { it.isVisible }
    val insets = parent.insets
    val width = visible.maxOfOrNull { it.preferredSize.width } ?: 0
    val height = visible.sumOf { it.preferredSize.height } + gap * maxOf(0, visible.size - 1)
    return Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom)
  }

  override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    val width = parent.width - insets.left - insets.right
    var y = insets.top
    for (child in parent.components.filter { it.isVisible }) {
      val h = child.preferredSize.height
      child.setBounds(insets.left, y, width, h)
      y += h + gap
    }
  }
}
