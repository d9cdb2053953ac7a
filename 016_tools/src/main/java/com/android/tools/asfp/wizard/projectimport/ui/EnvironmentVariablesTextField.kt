/*
 * Lets the user edit environment variables as text in a field with a browse button, keeping the
 * parsed map in envVars. Typing re-parses the text into envVars through the document listener. The
 * button opens EnvironmentVariablesDialog for this field. updateUserVars works the other way,
 * writing the map back as text; setting that text fires the listener again, so envVars ends up as
 * the parse of the stringified map.
 */
package com.android.tools.asfp.wizard.projectimport.ui

import com.android.tools.asfp.run.env.EnvironmentVariables
import com.intellij.execution.ExecutionBundle
import com.intellij.execution.util.EnvVariablesTable
import com.intellij.icons.AllIcons
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.DocumentAdapter
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.Icon
import javax.swing.KeyStroke
import javax.swing.event.DocumentEvent

class EnvironmentVariablesTextField : TextFieldWithBrowseButton.NoPathCompletion() {
  /**
   * Rebuilt from envVars on every read, so it always reflects the current map.
   */
  private val envText: String
    get() = EnvironmentVariables.stringifyVars(envVars)

  var envVars: Map<String, String> = emptyMap()

  init {
    addActionListener(object : ActionListener {
      override fun actionPerformed(e: ActionEvent) {
        // Parses the text again before the dialog is built, so the dialog starts from what the
        // field shows.
        envVars = EnvVariablesTable.parseEnvsFromText(text)
        createEnvTableDialog().show()
      }
    })
    textField.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        envVars = EnvVariablesTable.parseEnvsFromText(text)
      }
    })
  }

  override fun getDefaultIcon(): Icon = AllIcons.General.InlineVariables

  override fun getHoveredIcon(): Icon = AllIcons.General.InlineVariablesHover

  /**
   * Adds Shift+Enter to the tooltip, written in the platform's keystroke notation.
   */
  override fun getIconTooltip() = ExecutionBundle.message("specify.environment.variables.tooltip") +
      " (${KeymapUtil.getKeystrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK))})"

  /**
   * Entry point for callers that hold a map, such as the dialog; the map is stored first, then
   * rendered into the field.
   */
  fun updateUserVars(vars: Map<String, String>) {
    this.envVars = vars
    updateText()
  }

  private fun createEnvTableDialog() = EnvironmentVariablesDialog(this)

  private fun updateText() {
    text = envText
  }
}
