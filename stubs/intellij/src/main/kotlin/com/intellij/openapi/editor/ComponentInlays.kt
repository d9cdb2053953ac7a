// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.addComponentInlay: a Swing component shown in the
// text. Here it is laid over the editor's text area: inline ones after the offset's character (side by side when
// several meet), block ones over the line below the offset's line (above it when the properties say so), as wide as the
// view when stretched.
package com.intellij.openapi.editor

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

fun <T : JComponent> Editor.addComponentInlay(
  offset: Int,
  properties: InlayProperties,
  component: T,
  alignment: ComponentInlayAlignment? = null,
): Inlay<T>? {
  val area = contentComponent
  val editor = this
  // The component stands in a holder that places it again when it asks for another width (a Compose panel measures its
  // content once shown), the inline inlays after it on its line moving along.
  lateinit var holder: JComponent
  fun place() {
    val point = offsetToXY(offset.coerceIn(0, document.textLength))
    val size = holder.preferredSize
    if (alignment == ComponentInlayAlignment.INLINE_COMPONENT) {
      var x = point.x + area.getFontMetrics(area.font).charWidth('m')
      // Inline inlays at one place stand side by side, the later after the earlier.
      while (true) x = area.components.firstOrNull { it !== holder && (it as? JComponent)?.getClientProperty(INLINE_INLAY) != null &&
        it.y == point.y && x in it.x until it.x + it.width }?.let { it.x + it.width } ?: break
      holder.setBounds(x, point.y, size.width, lineHeight)
    } else {
      val y = if (properties.isShownAbove) point.y - size.height else point.y + lineHeight
      val width = if (alignment == ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH) maxOf(size.width, area.visibleRect.width) else size.width
      holder.setBounds(point.x, maxOf(0, y), width, size.height)
    }
  }
  holder = object : JPanel(java.awt.BorderLayout()) {
    // Looked at now and then while shown, as a Compose panel tells no one when it has measured its content.
    private val watch = javax.swing.Timer(200) {
      if (getClientProperty(INLINE_INLAY) == null || preferredSize.width == width) return@Timer
      area.components.filter { it.y == y && it.x >= x && (it as? JComponent)?.getClientProperty(INLINE_INLAY) != null }
        .sortedBy { it.x }.forEach { @Suppress("UNCHECKED_CAST") ((it as JComponent).getClientProperty(INLINE_INLAY) as () -> Unit)() }
    }

    override fun addNotify() {
      super.addNotify()
      watch.start()
    }

    override fun removeNotify() {
      watch.stop()
      super.removeNotify()
    }
  }.apply {
    isOpaque = false
    add(component)
    if (alignment == ComponentInlayAlignment.INLINE_COMPONENT) putClientProperty(INLINE_INLAY, ::place)
  }
  SwingUtilities.invokeLater {
    area.add(holder)
    place()
    area.setComponentZOrder(holder, 0)
    area.revalidate()
    area.repaint()
  }
  val inlay = object : Inlay<T> {
    override val editor = editor
    override val offset = offset
    override val renderer = component

    override fun dispose() {
      SwingUtilities.invokeLater {
        area.remove(holder)
        area.repaint()
      }
    }
  }
  return inlay
}

/** The holders of inline inlays keep their placing under this key. */
private const val INLINE_INLAY = "componentInlay.inline"
