/*
 * Draws each Soong sync task row as an icon and title with a small duration label aligned to the
 * right edge. The renderer is reused across rows, so customizeCellRenderer stores the row's label
 * text, measured width and colour in fields before Swing asks for the size or paints.
 * getPreferredSize reads the width to make room for the label. paintComponent draws the label,
 * then limits the clip so the inherited title painting stays to its left.
 */
package com.android.tools.asfp.toolwindow

import com.intellij.ide.ui.UISettings
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.RelativeFont
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JTree

/**
 * Renders [SoongSyncTaskTreeNode] items in the Soong tool window tree with elapsed-time labels.
 */
class SoongSyncTaskTreeNodeRenderer : ColoredTreeCellRenderer() {
  var durationText: String? = null
  var durationTextWidth = 0
  val durationTextMargin = 30
  var durationColor: Color = SimpleTextAttributes.GRAYED_ATTRIBUTES.fgColor

  override fun customizeCellRenderer(
    tree: JTree,
    value: Any,
    selected: Boolean,
    expanded: Boolean,
    leaf: Boolean,
    row: Int,
    hasFocus: Boolean,
  ) {
    val node = value as? SoongSyncTaskTreeNode ?: return
    icon = node.getIcon()

    append(node.title)
    // Skipped tasks show "---" in place of an elapsed time.
    durationText =
      if (node.status == SoongSyncTaskTreeNode.Status.SKIPPED) {
        "---".also { durationText = it }
      } else {
        node.getElapsedTime().also { durationText = it }
      }

    durationText?.let { text ->
      durationTextWidth = getFontMetrics(RelativeFont.SMALL.derive(font)).stringWidth(text)
      durationColor =
        if (selected) UIUtil.getTreeSelectionForeground(hasFocus) else SimpleTextAttributes.GRAYED_ATTRIBUTES.fgColor
    }
  }

  override fun getPreferredSize(): Dimension =
    super.getPreferredSize().apply {
      if (durationTextWidth > 0) {
        // A 40-pixel label widens the cell by 70 pixels: the label plus a 30-pixel margin.
        width += durationTextWidth + durationTextMargin
      }
    }

  override fun paintComponent(g: Graphics) {
    UISettings.setupAntialiasing(g)
    if (isOpaque) {
      g.color = background
      g.fillRect(0, 0, width, height)
    }
    val text = durationText
    val clip =
      if (text != null) {
        // With width 300 and a 40-pixel label, x is 230 and the string starts at 245. That leaves
        // 15 pixels on either side of it.
        val x = width - (durationTextWidth + durationTextMargin)
        if (x > 0 && height > 0) {
          g.color = durationColor
          g.font = RelativeFont.SMALL.derive(font)
          g.drawString(text, x + durationTextMargin / 2, getTextBaseLine(g.fontMetrics, height))
          // Keep the main text out of the area reserved for the duration label.
          g.clip.also { g.clipRect(0, 0, x, height) }
        } else {
          null
        }
      } else {
        null
      }

    // The icon and title are painted inside the narrowed clip set above.
    super.paintComponent(g)

    // The earlier clip is restored so that later painting on the same Graphics is not cut short.
    clip?.let { g.clip = it }
  }
}
