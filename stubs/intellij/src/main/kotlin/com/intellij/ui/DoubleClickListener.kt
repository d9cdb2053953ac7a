// Stand-in for the IntelliJ Platform's com.intellij.ui.DoubleClickListener: handles double clicks on a component.
package com.intellij.ui

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

abstract class DoubleClickListener {
  /** True when the click was handled. */
  protected abstract fun onDoubleClick(event: MouseEvent): Boolean

  fun installOn(component: Component) {
    component.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2 && e.button == MouseEvent.BUTTON1 && onDoubleClick(e)) e.consume()
      }
    })
  }
}
