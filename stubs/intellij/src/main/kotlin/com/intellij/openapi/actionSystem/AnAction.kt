// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.AnAction.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** A command of a menu: [update] sets its presentation for an event, [actionPerformed] runs it. */
abstract class AnAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation: Presentation = Presentation(text).also {
    it.description = description
    it.icon = icon
  }

  val templateText: String?
    get() = templatePresentation.text

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun toString() = templatePresentation.text ?: javaClass.name
}
