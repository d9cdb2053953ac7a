// Stand-in for the IntelliJ Platform's com.intellij.util.ui.StatusText: lines of text painted over an empty component.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.JLabel

open class StatusText(owner: JComponent? = null) {
  private val lines = mutableListOf<JLabel>()

  private var owner: JComponent? = owner

  /** The component painted on (a plain label until one is attached). */
  val component: JComponent
    get() = owner ?: JLabel()

  /** The text, its lines joined by newlines; setting it replaces all lines. */
  @set:JvmName("setTextValue")
  var text: String
    get() = lines.joinToString("\n") { it.text }
    set(value) {
      setText(value)
    }

  fun setText(text: String): StatusText = clear().appendLine(text)

  fun appendLine(text: String): StatusText = apply { lines += JLabel(text).apply { foreground = java.awt.Color.GRAY } }

  fun clear(): StatusText = apply { lines.clear() }

  private val listeners = mutableMapOf<JLabel, java.awt.event.ActionListener>()

  /** A line of [text] in [attributes]; [listener], if any, runs when the line is clicked. */
  fun appendLine(text: String, attributes: com.intellij.ui.SimpleTextAttributes, listener: java.awt.event.ActionListener?): StatusText =
    appendLine(null, text, attributes, listener)

  fun appendLine(icon: javax.swing.Icon?, text: String, attributes: com.intellij.ui.SimpleTextAttributes, listener: java.awt.event.ActionListener?): StatusText = apply {
    val label = JLabel(text, icon, JLabel.CENTER).apply { attributes.fgColor?.let { foreground = it } ?: run { foreground = java.awt.Color.GRAY } }
    lines += label
    if (listener != null) listeners[label] = listener
  }

  /** A second, smaller line of [text] under the first; [listener], if any, runs when it is clicked. */
  fun appendSecondaryText(text: String, attributes: com.intellij.ui.SimpleTextAttributes, listener: java.awt.event.ActionListener?): StatusText =
    appendLine(text, attributes, listener)

  /** Adds [text] to the last line. */
  fun appendText(text: String): StatusText = apply {
    val last = lines.lastOrNull() ?: return appendLine(text)
    last.text += text
  }

  /** The line labels, as wrapped for painting. */
  fun getWrappedFragmentsIterable(): Iterable<JLabel> = lines.toList()

  /** Painted whenever [isStatusVisible] says so. */
  open fun isStatusVisible(): Boolean = (owner as? javax.swing.JTable)?.rowCount == 0

  /** Paints on [owner]; a click on a line that has a listener runs it. */
  fun attachTo(owner: JComponent) {
    this.owner = owner
    owner.addMouseListener(object : java.awt.event.MouseAdapter() {
      override fun mouseClicked(e: java.awt.event.MouseEvent) {
        if (!isStatusVisible()) return
        val line = lineAt(owner, e.x, e.y) ?: return
        listeners[line]?.actionPerformed(java.awt.event.ActionEvent(owner, java.awt.event.ActionEvent.ACTION_PERFORMED, line.text))
      }
    })
  }

  /** The line painted at ([x], [y]) of [owner], as [paint] lays the lines out. */
  private fun lineAt(owner: Component, x: Int, y: Int): JLabel? {
    val metrics = owner.getFontMetrics(owner.font)
    val top = (owner.height - lines.size * metrics.height) / 2
    val line = lines.getOrNull((y - top).floorDiv(metrics.height)) ?: return null
    val left = (owner.width - metrics.stringWidth(line.text)) / 2
    return line.takeIf { x in left..(left + metrics.stringWidth(line.text)) }
  }

  /** Paints the lines centred on [owner]. */
  fun paint(owner: Component, g: Graphics?) {
    if (g == null || !isStatusVisible()) return
    val metrics = g.getFontMetrics(owner.font)
    var y = (owner.height - lines.size * metrics.height) / 2 + metrics.ascent
    for (line in lines) {
      g.color = line.foreground
      g.font = owner.font
      g.drawString(line.text, (owner.width - metrics.stringWidth(line.text)) / 2, y)
      y += metrics.height
    }
  }
}
