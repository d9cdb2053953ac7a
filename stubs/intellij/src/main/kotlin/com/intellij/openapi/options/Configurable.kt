// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.Configurable: a settings page.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
  fun getDisplayName(): String

  fun createComponent(): JComponent?
}
