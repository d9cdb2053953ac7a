// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ex.CustomComponentAction: an action shown in
// a toolbar by a component of its own.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent

  /** Shows [presentation]'s new state on [component], one this action created. */
  fun updateCustomComponent(component: JComponent, presentation: Presentation) {}
}
