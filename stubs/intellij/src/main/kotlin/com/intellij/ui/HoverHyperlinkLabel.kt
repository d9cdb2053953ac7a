// Stand-in for the IntelliJ Platform's com.intellij.ui.HoverHyperlinkLabel: a link-styled label; a click tells its
// hyperlink listeners.
package com.intellij.ui

import java.awt.Color
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class HoverHyperlinkLabel(text: String) : JLabel(text) {
  private val listeners = mutableListOf<HyperlinkListener>()

  init {
    foreground = Color(0x2A, 0x6E, 0xC0)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    // Unlike the platform's label, this one shows no underline while the mouse is over it.
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val event = HyperlinkEvent(this@HoverHyperlinkLabel, HyperlinkEvent.EventType.ACTIVATED, null, getText())
        listeners.toList().forEach { it.hyperlinkUpdate(event) }
      }
    })
  }

  fun addHyperlinkListener(listener: HyperlinkListener) {
    listeners += listener
  }
}
