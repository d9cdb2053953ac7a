// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.addComponentInlay: a Swing component shown in the
// text. Here it is laid over the editor's text area: inline ones after the offset's character, block ones over the line
// below the offset's line (above it when the properties say so), as wide as the view when stretched.
package com.intellij.openapi.editor

import javax.swing.JComponent
import javax.swing.SwingUtilities

fun <T : JComponent> Editor.addComponentInlay(
  offset: Int,
  properties: InlayProperties,
  component: T,
  alignment: ComponentInlayAlignment? = null,
): Inlay<T>? {
  val area = contentComponent
  val editor = this
  fun place() {
    val point = offsetToXY(offset.coerceIn(0, document.textLength))
    val size = component.preferredSize
    if (alignment == ComponentInlayAlignment.INLINE_COMPONENT) {
      val width = area.getFontMetrics(area.font).charWidth('m')
      component.setBounds(point.x + width, point.y, size.width, lineHeight)
    } else {
      val y = if (properties.isShownAbove) point.y - size.height else point.y + lineHeight
      val width = if (alignment == ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH) maxOf(size.width, area.visibleRect.width) else size.width
      component.setBounds(point.x, maxOf(0, y), width, size.height)
    }
  }
  SwingUtilities.invokeLater {
    area.add(component)
    place()
    area.setComponentZOrder(component, 0)
    area.revalidate()
    area.repaint()
  }
  val inlay = object : Inlay<T> {
    override val editor = editor
    override val offset = offset
    override val renderer = component

    override fun dispose() {
      SwingUtilities.invokeLater {
        area.remove(component)
        area.repaint()
      }
    }
  }
  return inlay
}
