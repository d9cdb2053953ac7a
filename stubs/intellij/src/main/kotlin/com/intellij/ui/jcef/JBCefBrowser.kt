// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefBrowser: the embedded browser is a host part, shown as a panel with the page's address.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class JBCefBrowser : Disposable {
  private val address = JLabel("", JLabel.CENTER)

  val component: JComponent = JPanel(BorderLayout()).apply { add(address, BorderLayout.CENTER) }

  /** Shows [url] as the page's address. */
  fun loadURL(url: String) {
    address.text = url
  }

  override fun dispose() {}
}
