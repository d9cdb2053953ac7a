// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.MessageDialogBuilder: a yes/no question box.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project

class MessageDialogBuilder private constructor(private val title: String, private val message: String) {
  /** Whether the user answered yes. */
  fun ask(project: Project?): Boolean = Messages.showYesNoDialog(project, message, title, Messages.getQuestionIcon()) == Messages.YES

  companion object {
    @JvmStatic fun yesNo(title: String, message: String) = MessageDialogBuilder(title, message)
  }
}
