// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ComboBox: a Swing combo box.
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.JComboBox

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model)
