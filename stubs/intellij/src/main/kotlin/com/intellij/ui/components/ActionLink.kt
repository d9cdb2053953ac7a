// Stand-in for the IntelliJ Platform's com.intellij.ui.components.ActionLink: a button that looks like a link.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Cursor
import java.awt.event.ActionEvent
import javax.swing.JButton

class ActionLink(text: String, perform: (ActionEvent) -> Unit) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    foreground = Color(0x2A, 0x6E, 0xD0)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addActionListener { perform(it) }
  }
}
