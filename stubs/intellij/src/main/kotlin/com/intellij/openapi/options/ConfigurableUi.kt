// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ConfigurableUi: the component of a settings page
// that shows, compares and stores the settings [S].
package com.intellij.openapi.options

import javax.swing.JComponent

interface ConfigurableUi<S> {
  fun reset(settings: S)

  fun isModified(settings: S): Boolean

  fun apply(settings: S)

  fun getComponent(): JComponent
}
