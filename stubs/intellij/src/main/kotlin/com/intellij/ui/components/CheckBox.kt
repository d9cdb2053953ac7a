// Stand-in for the IntelliJ Platform's com.intellij.ui.components.CheckBox: a check box, selected or not at first.
package com.intellij.ui.components

import javax.swing.JCheckBox

open class CheckBox @JvmOverloads constructor(text: String, selected: Boolean = false) : JCheckBox(text, selected)
