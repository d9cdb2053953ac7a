// Stand-in for the IntelliJ Platform's com.intellij.ui.PopupHandler: calls invokePopup on a popup trigger.
package com.intellij.ui

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

abstract class PopupHandler : MouseAdapter() {
  abstract fun invokePopup(comp: Component, x: Int, y: Int)

  override fun mousePressed(e: MouseEvent) = maybePopup(e)

  override fun mouseReleased(e: MouseEvent) = maybePopup(e)

  private fun maybePopup(e: MouseEvent) {
    if (e.isPopupTrigger) invokePopup(e.component, e.x, e.y)
  }
}
