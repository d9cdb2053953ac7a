// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.TextFieldWithBrowseButton: a text field and a "..." button.
package com.intellij.openapi.ui

import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JPanel

open class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
  val textField = JBTextField(25)
  private val button = JButton("...")

  init {
    add(textField, BorderLayout.CENTER)
    add(button, BorderLayout.EAST)
  }

  var text: String
    get() = textField.text
    set(value) { textField.text = value }

  /** Runs [listener] when the button is pressed. */
  fun addActionListener(listener: ActionListener) = button.addActionListener(listener)

  /** The button opens a chooser of [descriptor]'s files; the chosen file's path goes into the field. */
  fun addBrowseFolderListener(project: com.intellij.openapi.project.Project?, descriptor: com.intellij.openapi.fileChooser.FileChooserDescriptor) =
    addActionListener {
      val chooser = javax.swing.JFileChooser(text.takeIf { it.isNotBlank() }).apply { dialogTitle = descriptor.title }
      if (chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) text = chooser.selectedFile.path
    }

  protected open fun getDefaultIcon(): javax.swing.Icon? = null

  protected open fun getHoveredIcon(): javax.swing.Icon? = null

  protected open fun getIconTooltip(): String? = null

  override fun addNotify() {
    super.addNotify()
    getIconTooltip()?.let { button.toolTipText = it }
    getDefaultIcon()?.let { button.icon = it; button.text = "" }
  }

  /** A field whose text is no path (no path completion). */
  open class NoPathCompletion : TextFieldWithBrowseButton()
}
