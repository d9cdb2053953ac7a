// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTextField: a Swing text field.
package com.intellij.ui.components

import javax.swing.JTextField

open class JBTextField @JvmOverloads constructor(columns: Int = 0) : JTextField(columns)
