package com.android.altlang.dap.trace

import com.intellij.ui.JBColor
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/**
 * An [Icon] that paints [base] and overlays a small solid green dot in the top-right
 * corner, marking in-flight rows in the DAP trace table. The base icon's footprint is
 * kept and the overlay dot is positioned relative to it.
 */
internal class InFlightOverlayIcon(private val base: Icon) : Icon {
    /**
     * The size is the base icon's size, so the overlay never changes the size of table rows.
     */
    override fun getIconWidth(): Int = base.iconWidth
    override fun getIconHeight(): Int = base.iconHeight

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        base.paintIcon(c, g, x, y)
        // Drawing goes on a copy so the hint and colour do not leak into the caller's Graphics. If
        // the copy is not a Graphics2D, only the base is drawn.
        val gg = g.create() as? Graphics2D ?: return
        try {
            gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            gg.color = DOT_COLOR
            // Top-right inset by 1px so the dot doesn't bleed off the icon edge.
            gg.fillOval(x + iconWidth - DOT_SIZE, y + 1, DOT_SIZE, DOT_SIZE)
        } finally {
            // The copy is released even if the fill throws.
            gg.dispose()
        }
    }

    private companion object {
        // Diameter of the in-flight dot (px).
        const val DOT_SIZE = 5

        // Green, with a separate variant for dark themes.
        val DOT_COLOR = JBColor(0x59A869, 0x499C54)
    }
}
