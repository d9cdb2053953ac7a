// Stand-in for the IntelliJ Platform's com.intellij.ui.layout.ValidationInfoBuilder: makes a field's validation message.
package com.intellij.ui.layout

import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

class ValidationInfoBuilder(val component: JComponent) {
  fun error(message: String): ValidationInfo = ValidationInfo(message, component)
}
