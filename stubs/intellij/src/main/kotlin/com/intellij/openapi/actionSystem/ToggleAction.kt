// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ToggleAction: an action that is on or off.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

abstract class ToggleAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon) {
  abstract fun isSelected(e: AnActionEvent): Boolean

  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  /** Turns it over. */
  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}
