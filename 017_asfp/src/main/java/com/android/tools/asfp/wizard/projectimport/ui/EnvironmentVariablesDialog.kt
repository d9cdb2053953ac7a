/*
 * Edits the environment variables of its parent EnvironmentVariablesTextField in a table dialog.
 * The table is filled from the field's current envVars when the dialog is built. Validation runs
 * over the table rows while the dialog is open. On OK, the rows are turned back into a map and
 * pushed to the field through updateUserVars.
 */
package com.android.tools.asfp.wizard.projectimport.ui

import com.intellij.execution.util.EnvVariablesTable
import com.intellij.execution.util.EnvironmentVariable
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.EnvironmentUtil
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout
import com.android.tools.asfp.run.env.EnvironmentVariablesDialog as RunEnvironmentVariablesDialog

internal class EnvironmentVariablesDialog(
  private val parentComponent: EnvironmentVariablesTextField
) : DialogWrapper(parentComponent, true) {

  private val panel: JPanel
  private val envVarsTable: EnvVariablesTable

  init {
    title = "Environment Variables"
    envVarsTable = createEnvVariablesTable(
      variables = RunEnvironmentVariablesDialog.convertToVariables(
        parentComponent.envVars,
        false
      )
    )

    val label = JLabel("Environment variables:")
    label.labelFor = (envVarsTable as RunEnvironmentVariablesDialog.EnvVarsTable).tableView.component

    panel = JPanel(MigLayout("fill, ins 0, gap 0, hidemode 3"))
    // Add variables table label.
    panel.add(label, "hmax pref, wrap")
    // Add variables table.
    panel.add(envVarsTable.component, "push, grow, wrap, gaptop 5")
    // DialogWrapper.init() calls createCenterPanel(), so panel must be assigned before this call
    // or the dialog would have no content.
    super.init()
  }

  override fun createCenterPanel(): JComponent {
    return panel
  }

  override fun getInitialSize(): Dimension {
    // Falls back to 500x300 when the base class supplies no size.
    return super.getInitialSize() ?: Dimension(500, 300)
  }

  /**
   * Stops at the first bad row, so only one error shows at a time. A row with both name and value
   * empty is skipped. A row with only a value, such as name "" and value "x", fails the name
   * check.
   */
  override fun doValidate(): ValidationInfo? {
    for (variable in envVarsTable.environmentVariables) {
      val name = variable.name
      val value = variable.value

      if (!StringUtil.isEmpty(name) || !StringUtil.isEmpty(value)) {
        if (!EnvironmentUtil.isValidName(name)) {
          return ValidationInfo("Illegal environment variable name: $name")
        }

        if (!EnvironmentUtil.isValidValue(value)) {
          return ValidationInfo("Illegal environment variable value: $value")
        }
      }
    }
    return super.doValidate()
  }

  override fun doOKAction() {
    // Commits a cell still being edited, so its text is included in environmentVariables below.
    envVarsTable.stopEditing()
    parentComponent.updateUserVars(
      vars = envVarsTable
        .environmentVariables
        .filter { variable -> variable.name.isNotBlank() && variable.value.isNotBlank() }
        .associate { variable -> variable.name to variable.value }
    )
    super.doOKAction()
  }

  private fun createEnvVariablesTable(variables: List<EnvironmentVariable>): RunEnvironmentVariablesDialog.EnvVarsTable {
    return RunEnvironmentVariablesDialog.EnvVarsTable(variables, true)
  }
}
