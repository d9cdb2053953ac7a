// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.MessageDialogBuilder: a yes/no question box.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project

class MessageDialogBuilder private constructor(private val title: String, private val message: String) {
  /** Whether the user answered yes. */
  fun ask(project: Project?): Boolean = Messages.showYesNoDialog(project, message, title, Messages.getQuestionIcon()) == Messages.YES

  private var doNotAsk: DoNotAskOption? = null

  fun doNotAsk(option: DoNotAskOption?): MessageDialogBuilder = apply { doNotAsk = option }

  /** Asks over the focused window; a do-not-ask option adds its check box and is told the choice. */
  fun guessWindowAndAsk(): Boolean {
    val option = doNotAsk ?: return ask(null)
    val box = javax.swing.JCheckBox(option.getDoNotShowMessage())
    val parent = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    val answer = javax.swing.JOptionPane.showConfirmDialog(
      parent, arrayOf(message, box), title, javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE)
    val exitCode = if (answer == javax.swing.JOptionPane.YES_OPTION) Messages.YES else Messages.NO
    option.rememberChoice(box.isSelected, exitCode)
    return exitCode == Messages.YES
  }

  companion object {
    @JvmStatic fun yesNo(title: String, message: String) = MessageDialogBuilder(title, message)
  }
}
