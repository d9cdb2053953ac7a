// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionToolbar: the component showing a group's actions.
package com.intellij.openapi.actionSystem

import javax.swing.JComponent

interface ActionToolbar {
  val component: JComponent

  /** The component whose data the actions act on. */
  fun setTargetComponent(component: JComponent?)
}
