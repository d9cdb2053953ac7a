// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.UiUtils: the grey text of an empty path field.
package com.intellij.openapi.ui

import com.intellij.util.ui.StatusText

object UiUtils {
  @JvmStatic fun getEmptyText(field: TextFieldWithBrowseButton): StatusText = field.textField.emptyText
}
