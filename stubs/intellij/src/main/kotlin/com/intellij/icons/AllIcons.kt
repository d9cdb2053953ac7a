// Stand-in for the IntelliJ Platform's com.intellij.icons.AllIcons: placeholder icons, one solid coloured shape each.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D
import javax.swing.Icon

/**
 * Each icon is a ShapeIcon: one fixed shape filled with one fixed colour on a 16x16 canvas, made
 * when its nested object is first used. The IntelliJ Platform's AllIcons loads its icons from
 * image resources and follows the IDE theme and UI scale. These icons ignore the theme and scale
 * and never read a file. As a result, several names draw identical pictures, for example
 * Actions.Refresh and General.Refresh, or Actions.Execute and Actions.Resume.
 */
object AllIcons {
  object Welcome {
    @JvmField val CreateNewProjectTab: Icon = ShapeIcon(Color(0x3C, 0x7F, 0xD0), java.awt.geom.Rectangle2D.Double(2.0, 2.0, 12.0, 12.0))
    @JvmField val CreateNewProjectTabSelected: Icon = ShapeIcon(Color.WHITE, java.awt.geom.Rectangle2D.Double(2.0, 2.0, 12.0, 12.0))
  }

  object RunConfigurations {
    @JvmField val Scroll_down: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Polygon(intArrayOf(3, 13, 8), intArrayOf(4, 4, 13), 3))

    object TestState {
      @JvmField val Run: Icon = ShapeIcon(Color(0x3C, 0xA0, 0x4C), Polygon(intArrayOf(4, 13, 4), intArrayOf(2, 8, 14), 3))
    }
  }

  object Actions {
    @JvmField val Preview: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Ellipse2D.Double(2.0, 5.0, 12.0, 6.0))
    @JvmField val Search: Icon = ShapeIcon(Color(0x6A, 0x6A, 0x6A), Ellipse2D.Double(2.0, 2.0, 9.0, 9.0))
    @JvmField val DependencyAnalyzer: Icon = ShapeIcon(Color(0x8A, 0x5A, 0xC0), Rectangle2D.Double(2.0, 2.0, 12.0, 12.0))
    @JvmField val PreviousOccurence: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Rectangle2D.Double(4.0, 2.0, 8.0, 6.0))
    @JvmField val NextOccurence: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Rectangle2D.Double(4.0, 8.0, 8.0, 6.0))
    @JvmField val Cancel: Icon = ShapeIcon(Color(0xD0, 0x3F, 0x3F), Rectangle2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val Install: Icon = ShapeIcon(Color(0x3F, 0x9F, 0x5F), Rectangle2D.Double(4.0, 2.0, 8.0, 12.0))
    @JvmField val ForceRefresh: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val Rerun: Icon = ShapeIcon(Color(0x3F, 0x9F, 0x5F), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val ProfileMemory: Icon = ShapeIcon(Color(0x7F, 0x3F, 0xD0), Rectangle2D.Double(2.0, 4.0, 12.0, 8.0))
    @JvmField val Copy: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Rectangle2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val Edit: Icon = ShapeIcon(Color(0xE0, 0x8A, 0x1E), Polygon(intArrayOf(8, 14, 8, 2), intArrayOf(2, 8, 14, 8), 4))
    @JvmField val Resume: Icon = ShapeIcon(Color(0x3C, 0xA0, 0x4C), Polygon(intArrayOf(4, 13, 4), intArrayOf(2, 8, 14), 3))
    @JvmField val Show: Icon = ShapeIcon(Color(0x2A, 0x9D, 0x9D), Ellipse2D.Double(2.0, 4.0, 12.0, 8.0))
    @JvmField val Refresh: Icon = ShapeIcon(Color(0x3C, 0x8C, 0x3C), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val IntentionBulb: Icon = ShapeIcon(Color(0xE8, 0xC0, 0x20), Ellipse2D.Double(4.0, 2.0, 8.0, 10.0))
    @JvmField val Execute: Icon = ShapeIcon(Color(0x3C, 0xA0, 0x4C), Polygon(intArrayOf(4, 13, 4), intArrayOf(2, 8, 14), 3))
    @JvmField val Pause: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Rectangle2D.Double(4.0, 3.0, 8.0, 10.0))
    @JvmField val Close: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), Polygon(intArrayOf(3, 8, 13, 13, 8, 3), intArrayOf(3, 7, 3, 13, 9, 13), 6))
    @JvmField val CloseHovered: Icon = ShapeIcon(Color(0xD0, 0x3F, 0x3F), Polygon(intArrayOf(3, 8, 13, 13, 8, 3), intArrayOf(3, 7, 3, 13, 9, 13), 6))
    @JvmField val Compile: Icon = ShapeIcon(Color(0x2E, 0x7D, 0x32), Rectangle2D.Double(2.0, 6.0, 12.0, 8.0))
    @JvmField val ClearCash: Icon = ShapeIcon(Color(0xB0, 0x55, 0x20), Rectangle2D.Double(4.0, 2.0, 8.0, 12.0))
    @JvmField val BuildLoadChanges: Icon = ShapeIcon(Color(0x1E, 0x88, 0xE5), Polygon(intArrayOf(2, 14, 14, 2), intArrayOf(4, 2, 14, 12), 4))
    @JvmField val Help: Icon = ShapeIcon(Color(0x7F, 0x7F, 0xD0), Ellipse2D.Double(2.0, 2.0, 12.0, 12.0))
    @JvmField val Suspend: Icon = ShapeIcon(Color(0xC6, 0x28, 0x28), Rectangle2D.Double(4.0, 4.0, 8.0, 8.0))
    @JvmField val GC: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), Rectangle2D.Double(4.0, 3.0, 8.0, 11.0))
    @JvmField val Profile: Icon = ShapeIcon(Color(0x1E, 0x88, 0xE5), Polygon(intArrayOf(2, 6, 10, 14, 14, 2), intArrayOf(12, 6, 10, 3, 14, 14), 6))
    @JvmField val RunToCursor: Icon = ShapeIcon(Color(0x3C, 0xA0, 0x4C), Polygon(intArrayOf(2, 10, 2), intArrayOf(3, 8, 13), 3))
    @JvmField val OpenNewTab: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Rectangle2D.Double(2.0, 5.0, 12.0, 9.0))
    @JvmField val ListChanges: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Rectangle2D.Double(2.0, 3.0, 12.0, 10.0))
  }

  object Scope {
    @JvmField val Scratches: Icon = ShapeIcon(Color(0xB0, 0x8A, 0x3C), Rectangle2D.Double(3.0, 2.0, 10.0, 12.0))
  }

  object Vcs {
    @JvmField val Branch: Icon = ShapeIcon(Color(0x5A, 0x9A, 0x3A), Polygon(intArrayOf(4, 12, 8), intArrayOf(2, 2, 14), 3))
    @JvmField val History: Icon = ShapeIcon(Color(0x5C, 0x6B, 0xC0), Ellipse2D.Double(2.0, 2.0, 12.0, 12.0))
  }

  object Run {
    @JvmField val Stop: Icon = ShapeIcon(Color(0xC6, 0x28, 0x28), Rectangle2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val ShowIgnored: Icon = ShapeIcon(Color(0x9E, 0x9E, 0x9E), Ellipse2D.Double(4.0, 4.0, 8.0, 8.0))
  }

  object Status {
    @JvmField val Success: Icon = ShapeIcon(Color(0x3C, 0xA0, 0x4C), Ellipse2D.Double(2.0, 2.0, 12.0, 12.0))
  }

  object Debugger {
    @JvmField val AttachToProcess: Icon = ShapeIcon(Color(0x3C, 0x8C, 0x3C), Polygon(intArrayOf(4, 13, 4), intArrayOf(2, 8, 14), 3))
    @JvmField val Threads: Icon = ShapeIcon(Color(0x5C, 0x6B, 0xC0), Rectangle2D.Double(3.0, 2.0, 4.0, 12.0))
    @JvmField val Db_muted_disabled_breakpoint: Icon = ShapeIcon(Color(0xA0, 0xA0, 0xA0), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
  }

  object General {
    @JvmField val ChevronDown: Icon = ShapeIcon(Color(0x6A, 0x6A, 0x6A), Polygon(intArrayOf(3, 13, 8), intArrayOf(5, 5, 11), 3))
    @JvmField val ChevronUp: Icon = ShapeIcon(Color(0x6A, 0x6A, 0x6A), Polygon(intArrayOf(3, 13, 8), intArrayOf(11, 11, 5), 3))
    @JvmField val InspectionsOK: Icon = ShapeIcon(Color(0x3C, 0xA0, 0x4C), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val InspectionsWarning: Icon = ShapeIcon(Color(0xE0, 0xA0, 0x1E), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val ArrowDown: Icon = ShapeIcon(Color.GRAY, Polygon(intArrayOf(3, 13, 8), intArrayOf(5, 5, 11), 3))
    @JvmField val ArrowUp: Icon = ShapeIcon(Color.GRAY, Polygon(intArrayOf(3, 13, 8), intArrayOf(11, 11, 5), 3))
    @JvmField val ArrowRight: Icon = ShapeIcon(Color.GRAY, Polygon(intArrayOf(5, 11, 5), intArrayOf(3, 8, 13), 3))
    @JvmField val ArrowLeft: Icon = ShapeIcon(Color.GRAY, Polygon(intArrayOf(11, 5, 11), intArrayOf(3, 8, 13), 3))
    @JvmField val Delete: Icon = ShapeIcon(Color(0xD0, 0x3F, 0x3F), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val Add: Icon = ShapeIcon(Color(0x3C, 0xA0, 0x4C), Polygon(intArrayOf(6, 10, 10, 14, 14, 10, 10, 6, 6, 2, 2, 6), intArrayOf(2, 2, 6, 6, 10, 10, 14, 14, 10, 10, 6, 6), 12))
    @JvmField val Warning: Icon = ShapeIcon(Color(0xE0, 0xA0, 0x1E), Polygon(intArrayOf(8, 15, 1), intArrayOf(1, 14, 14), 3))
    @JvmField val Note: Icon = ShapeIcon(Color(0x7F, 0x7F, 0xD0), Rectangle2D.Double(3.0, 2.0, 10.0, 12.0))
    @JvmField val Refresh: Icon = ShapeIcon(Color(0x3C, 0x8C, 0x3C), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val IntentionBulb: Icon = ShapeIcon(Color(0xE8, 0xC0, 0x20), Ellipse2D.Double(4.0, 2.0, 8.0, 10.0))
    @JvmField val ContextHelp: Icon = ShapeIcon(Color(0x7F, 0x7F, 0x7F), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val Information: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Ellipse2D.Double(2.0, 2.0, 12.0, 12.0))
    @JvmField val Error: Icon = ShapeIcon(Color(0xD0, 0x3F, 0x3F), Polygon(intArrayOf(8, 14, 8, 2), intArrayOf(2, 8, 14, 8), 4))
    @JvmField val OpenDisk: Icon = ShapeIcon(Color(0x8C, 0x6A, 0x2A), Rectangle2D.Double(2.0, 4.0, 12.0, 9.0))
    @JvmField val OpenDiskHover: Icon = ShapeIcon(Color(0xC0, 0x93, 0x3A), Rectangle2D.Double(2.0, 4.0, 12.0, 9.0))
    @JvmField val Web: Icon = ShapeIcon(Color(0x2A, 0x7D, 0xC0), Ellipse2D.Double(1.0, 1.0, 14.0, 14.0))
    @JvmField val Settings: Icon = ShapeIcon(Color(0x60, 0x7D, 0x8B), Ellipse2D.Double(2.0, 2.0, 12.0, 12.0))
    @JvmField val ShowInfos: Icon = ShapeIcon(Color(0x3F, 0x7F, 0xD0), Rectangle2D.Double(6.0, 2.0, 4.0, 12.0))
    @JvmField val InlineVariables: Icon = ShapeIcon(Color(0x6A, 0x8C, 0x3C), Rectangle2D.Double(2.0, 5.0, 12.0, 6.0))
    @JvmField val InlineVariablesHover: Icon = ShapeIcon(Color(0x8F, 0xB8, 0x55), Rectangle2D.Double(2.0, 5.0, 12.0, 6.0))
    @JvmField val ProjectConfigurable: Icon = ShapeIcon(Color(0x8C, 0x5A, 0xB4), Rectangle2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val GreenCheckmark: Icon = ShapeIcon(Color(0x3C, 0xA0, 0x4C), Polygon(intArrayOf(2, 6, 14, 12, 6, 4), intArrayOf(8, 12, 3, 1, 8, 6), 6))
    @JvmField val Close: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), Polygon(intArrayOf(3, 8, 13, 13, 8, 3), intArrayOf(3, 7, 3, 13, 9, 13), 6))
    @JvmField val BalloonError: Icon = ShapeIcon(Color(0xD0, 0x3F, 0x3F), Ellipse2D.Double(2.0, 2.0, 12.0, 12.0))
    @JvmField val BalloonWarning: Icon = ShapeIcon(Color(0xE0, 0xA0, 0x1E), Ellipse2D.Double(2.0, 2.0, 12.0, 12.0))
  }

  object Nodes {
    @JvmField val PpLib: Icon = ShapeIcon(Color(0x8D, 0x6E, 0x63), Rectangle2D.Double(2.0, 3.0, 12.0, 10.0))
    @JvmField val Console: Icon = ShapeIcon(Color(0x42, 0x42, 0x42), Rectangle2D.Double(2.0, 3.0, 12.0, 10.0))
    @JvmField val Method: Icon = ShapeIcon(Color(0xC0, 0x4B, 0x8E), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
  }

  object FileTypes {
    @JvmField val Java: Icon = ShapeIcon(Color(0xC0, 0x6A, 0x2A), Ellipse2D.Double(3.0, 3.0, 10.0, 10.0))
    @JvmField val Config: Icon = ShapeIcon(Color(0x6D, 0x4C, 0x41), Rectangle2D.Double(3.0, 2.0, 10.0, 12.0))
  }

  /** A 16x16 icon: [shape] filled with [color]. */
  private class ShapeIcon(private val color: Color, private val shape: Shape) : Icon {
    override fun getIconWidth() = 16

    override fun getIconHeight() = 16

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.translate(x, y)
      g2.color = color
      g2.fill(shape)
      g2.dispose()
    }
  }
}
