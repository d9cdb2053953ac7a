// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.JBPopup: a shown-on-demand window holding a component.
package com.intellij.openapi.ui.popup

import java.awt.Component
import java.awt.event.InputEvent

interface JBPopup {
  fun showUnderneathOf(component: Component)

  fun showInFocusCenter()

  fun closeOk(e: InputEvent?)

  fun cancel()

  val isVisible: Boolean
}
