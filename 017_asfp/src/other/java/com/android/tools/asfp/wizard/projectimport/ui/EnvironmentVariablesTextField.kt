/*
 * Provides a text field holding environment variables as text, with a button that opens
 * EnvironmentVariablesDialog. envVars is the parsed map, kept in step with the text by a document
 * listener. The dialog reads envVars when it opens and writes back through updateUserVars, which
 * rewrites the text from the map.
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

internal class EnvironmentVariablesTextField : TextFieldWithBrowseButton.NoPathCompletion() {

  var envVars: Map<String, String> = emptyMap()

  /**
   * Text form of envVars, used to refill the field after the dialog edits the map.
   */
  private val envText: String
    get() = EnvironmentVariables.stringifyVars(envVars)

  init {
    addActionListener(object : ActionListener {
      override fun actionPerformed(e: ActionEvent) {
        // Parses the current text before the dialog is built, because the dialog fills its table
        // from envVars in its init.
        envVars = EnvVariablesTable.parseEnvsFromText(text)
        createEnvTableDialog().show()
      }
    })

    textField.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        // Re-parses on every edit, so typed text and envVars never drift apart.
        envVars = EnvVariablesTable.parseEnvsFromText(text)
      }
    })
  }

  override fun getDefaultIcon(): Icon {
    return AllIcons.General.InlineVariables
  }

  override fun getHoveredIcon(): Icon {
    return AllIcons.General.InlineVariablesHover
  }

  override fun getIconTooltip(): String {
    // The tooltip names the Shift+Enter keystroke.
    return (ExecutionBundle.message("specify.environment.variables.tooltip")
      + " (" +  KeymapUtil.getKeystrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK))
      + ")")
  }

  fun updateUserVars(vars: Map<String, String>) {
    envVars = vars
    // Setting the text fires the document listener, so envVars ends up re-parsed from the text it
    // was just rendered to.
    updateText()
  }

  private fun updateText() {
    text = envText
  }

  private fun createEnvTableDialog(): EnvironmentVariablesDialog {
    return EnvironmentVariablesDialog(this)
  }
}
