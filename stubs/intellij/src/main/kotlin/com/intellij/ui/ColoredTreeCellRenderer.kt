// Stand-in for the IntelliJ Platform's com.intellij.ui.ColoredTreeCellRenderer: a tree cell drawn as coloured text
// fragments with an icon, filled in by customizeCellRenderer.
package com.intellij.ui

import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.FontMetrics
import javax.swing.JTree
import javax.swing.UIManager
import javax.swing.tree.TreeCellRenderer

abstract class ColoredTreeCellRenderer : SimpleColoredComponent(), TreeCellRenderer {
  abstract fun customizeCellRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean)

  override fun getTreeCellRendererComponent(
    tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
  ): Component {
    clear()
    font = tree.font
    isOpaque = selected
    background = if (selected) UIManager.getColor("Tree.selectionBackground") else tree.background
    foreground = if (selected) UIUtil.getTreeSelectionForeground(hasFocus) else tree.foreground
    if (value != null) customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
    return this
  }

  /** The baseline of text centred in a cell [height] high. */
  protected fun getTextBaseLine(metrics: FontMetrics, height: Int): Int = (height - metrics.height) / 2 + metrics.ascent
}
