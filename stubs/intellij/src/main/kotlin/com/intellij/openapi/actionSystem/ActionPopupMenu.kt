// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionPopupMenu: a context menu of a group's actions.
package com.intellij.openapi.actionSystem

import javax.swing.JComponent
import javax.swing.JPopupMenu

interface ActionPopupMenu {
  val component: JPopupMenu

  fun setTargetComponent(component: JComponent)
}
