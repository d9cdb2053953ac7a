// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBLabel: a Swing label.
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel @JvmOverloads constructor(text: String = "") : JLabel(text) {
  constructor(icon: javax.swing.Icon?) : this("") {
    this.icon = icon
  }

  constructor(text: String, icon: javax.swing.Icon?, horizontalAlignment: Int) : this(text, horizontalAlignment) {
    this.icon = icon
  }

  constructor(text: String, horizontalAlignment: Int) : this(text) {
    this.horizontalAlignment = horizontalAlignment
  }

  /** A copyable label offers "Copy" (its text to the clipboard) on right click. */
  var isCopyable: Boolean = false
    set(value) {
      field = value
      componentPopupMenu =
        if (!value) null
        else javax.swing.JPopupMenu().apply {
          add(javax.swing.JMenuItem("Copy").apply {
            addActionListener {
              java.awt.Toolkit.getDefaultToolkit().systemClipboard.setContents(java.awt.datatransfer.StringSelection(text), null)
            }
          })
        }
    }
}
