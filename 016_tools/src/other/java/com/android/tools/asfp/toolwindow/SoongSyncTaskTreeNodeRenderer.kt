/*
 * Renders each task node as its icon and title, with the elapsed time painted right-aligned in a
 * smaller font. customizeCellRenderer stores the text, width and colour that getPreferredSize and
 * paintComponent read later, so it must run for a row before that row is measured or painted.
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
import java.awt.Shape
import javax.swing.JTree

class SoongSyncTaskTreeNodeRenderer : ColoredTreeCellRenderer() {

    var durationText: String? = null

    /**
     * Pixel width of durationText in the small font. At 0 no extra space is reserved.
     */
    var durationTextWidth = 0

    val durationTextMargin = 30

    var durationColor: Color = SimpleTextAttributes.GRAYED_ATTRIBUTES.fgColor

    override fun customizeCellRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
        val node = value as? SoongSyncTaskTreeNode ?: return

        icon = node.getIcon()
        append(node.title)
        // Skipped tasks show dashes instead of a time.
        durationText = if (node.status == SoongSyncTaskTreeNode.Status.SKIPPED) "---" else node.getElapsedTime()

        durationText?.let {
            val metrics = getFontMetrics(RelativeFont.SMALL.derive(font))
            durationTextWidth = metrics.stringWidth(it)
            // A selected row uses the selection foreground so the time stays readable on the
            // highlight.
            durationColor = if (selected) UIUtil.getTreeSelectionForeground(hasFocus) else SimpleTextAttributes.GRAYED_ATTRIBUTES.fgColor
        }
    }

    override fun getPreferredSize(): Dimension {
        return super.getPreferredSize().apply {
            // Makes room for the time plus its margin, e.g. 40 px of text widens the cell by 70.
            if (durationTextWidth > 0) {
                width += durationTextWidth + durationTextMargin
            }
        }
    }

    override fun paintComponent(g: Graphics) {
        UISettings.setupAntialiasing(g)
        val width = width
        val height = height
        if (isOpaque) {
            g.color = background
            g.fillRect(0, 0, width, height)
        }

        // Draw the duration at the right edge and clip the regular content so it doesn't overlap it
        var clip: Shape? = null
        durationText?.let { text ->
            val w = width - durationTextWidth - durationTextMargin
            if (w > 0 && height > 0) {
                g.color = durationColor
                g.font = RelativeFont.SMALL.derive(font)
                g.drawString(text, w + durationTextMargin / 2, getTextBaseLine(g.fontMetrics, height))
                // Saves the old clip so it can be restored after super paints the title inside the
                // narrowed area.
                clip = g.clip
                g.clipRect(0, 0, w, height)
            }
        }

        super.paintComponent(g)
        clip?.let { g.clip = it }
    }
}
