// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBCheckBox: a Swing check box.
package com.intellij.ui.components

import javax.swing.JCheckBox

class JBCheckBox @JvmOverloads constructor(text: String? = null) : JCheckBox(text) {
  constructor(text: String?, selected: Boolean) : this(text) {
    isSelected = selected
  }
}
