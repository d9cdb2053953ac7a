// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBLabel: a Swing label.
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel @JvmOverloads constructor(text: String = "") : JLabel(text) {
  constructor(icon: javax.swing.Icon?) : this("") {
    this.icon = icon
  }

  constructor(text: String, horizontalAlignment: Int) : this(text) {
    this.horizontalAlignment = horizontalAlignment
  }
}
