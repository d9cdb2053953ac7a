// Stand-in for the IntelliJ Platform's com.intellij.ui.InlineBanner: a message on the background of its status, with
// link-like actions.
package com.intellij.ui

import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class InlineBanner(message: String, status: EditorNotificationPanel.Status) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  init {
    background = status.background
    add(JLabel(message))
  }

  /** No close button here: the banner stays while its row shows. */
  fun showCloseButton(show: Boolean): InlineBanner = this

  fun addAction(name: String, action: () -> Unit): InlineBanner = apply {
    add(JButton(name).apply { isBorderPainted = false; isContentAreaFilled = false; addActionListener { action() } })
  }
}
