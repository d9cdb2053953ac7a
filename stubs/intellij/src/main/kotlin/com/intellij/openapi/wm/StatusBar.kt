// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBar: the strip at the bottom of the project window.
package com.intellij.openapi.wm

interface StatusBar {
  /** Shows the widget [id]'s presentation again (its icon, text and tooltip as they are now). */
  fun updateWidget(id: String)
}
