// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.IdeFocusManager: moves the keyboard focus.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component

class IdeFocusManager private constructor() {
  /** Gives [component] the focus ([forced] makes no difference here). */
  fun requestFocus(component: Component, forced: Boolean) {
    javax.swing.SwingUtilities.invokeLater { component.requestFocusInWindow() }
  }

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic fun getInstance(project: Project?): IdeFocusManager = instance
  }
}
