// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.Messages: modal message boxes (Swing option panes).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JOptionPane

object Messages {
  const val YES: Int = 0
  const val NO: Int = 1

  @JvmStatic
  fun showErrorDialog(project: Project?, message: String, title: String) =
    JOptionPane.showMessageDialog(parent(), message, title, JOptionPane.ERROR_MESSAGE)

  /** The box over [component]'s window. */
  @JvmStatic
  fun showErrorDialog(component: java.awt.Component?, message: String, title: String) =
    JOptionPane.showMessageDialog(component ?: parent(), message, title, JOptionPane.ERROR_MESSAGE)

  @JvmStatic
  fun showErrorDialog(message: String, title: String) = showErrorDialog(null as Project?, message, title)

  @JvmStatic
  fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) =
    JOptionPane.showMessageDialog(parent(), message, title, JOptionPane.INFORMATION_MESSAGE, icon)

  @JvmStatic
  fun showWarningDialog(project: Project?, message: String, title: String) =
    JOptionPane.showMessageDialog(parent(), message, title, JOptionPane.WARNING_MESSAGE)

  /** [YES], or [NO] when the user answers no or closes the box. */
  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int =
    if (JOptionPane.showConfirmDialog(parent(), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon) ==
      JOptionPane.YES_OPTION) YES else NO

  /** [OK] (0) when the user presses [okText]; otherwise [CANCEL]. */
  @JvmStatic
  fun showOkCancelDialog(message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
    if (JOptionPane.showOptionDialog(parent(), message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, icon,
        arrayOf(okText, cancelText), okText) == 0) OK else CANCEL

  @JvmStatic fun getErrorIcon(): Icon? = javax.swing.UIManager.getIcon("OptionPane.errorIcon")

  @JvmStatic fun getInformationIcon(): Icon? = javax.swing.UIManager.getIcon("OptionPane.informationIcon")

  @JvmStatic fun getQuestionIcon(): Icon? = javax.swing.UIManager.getIcon("OptionPane.questionIcon")

  /** The text the user typed, or null when the dialog is cancelled or closed. */
  @JvmStatic
  fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?): String? =
    JOptionPane.showInputDialog(parent(), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, null) as String?

  @JvmStatic
  fun showInputDialog(message: String, title: String, icon: Icon?): String? = showInputDialog(null, message, title, icon)

  /** A dialog over [project]'s window with the buttons [okText] (answers [OK]) and [cancelText] (answers [CANCEL]). */
  @JvmStatic
  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
    showOkCancelDialog(message, title, okText, cancelText, icon)

  @JvmStatic fun getCancelButton(): String = "Cancel"

  /** The index of the option the user chose among [options] (-1 when the dialog is closed). */
  @JvmStatic
  fun showIdeaMessageDialog(
    project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?,
    doNotAskOption: Any?,
  ): Int = JOptionPane.showOptionDialog(parent(), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, icon,
    options, options.getOrNull(defaultOptionIndex))

  const val OK: Int = 0
  const val CANCEL: Int = 2

  private fun parent() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
}
