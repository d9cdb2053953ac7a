// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionGroup.
package com.intellij.openapi.actionSystem

/** An action holding actions: a menu when [isPopup], else its children show in place. */
abstract class ActionGroup @JvmOverloads constructor(text: String? = null, popup: Boolean = false) : AnAction(text) {
  var isPopup: Boolean = popup

  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}
