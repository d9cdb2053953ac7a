/*
 * A modal dialog that edits the owning text field's user environment variables and shows the
 * project's config variables below them in a table that cannot be changed. The user table starts
 * from the field's env, and the config table comes from AsfpProjectManager. The config table is
 * enabled only while the inherit checkbox is ticked. On OK, the edited rows and the checkbox state
 * are pushed back through the field's update methods, which notify its listeners when the value
 * changed.
 */
package com.android.tools.asfp.run.env

import com.android.tools.asfp.project.AsfpProjectManager
import com.intellij.execution.util.EnvVariablesTable
import com.intellij.execution.util.EnvironmentVariable
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.AnActionButtonRunnable
import com.intellij.util.EnvironmentUtil
import java.awt.Dimension
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class EnvironmentVariablesDialog(
    private val parentComponent: EnvironmentVariablesTextFieldWithBrowseButton
) : DialogWrapper(parentComponent, true) {
    private var shouldInheritCheckBox: JCheckBox
    private val userEnvTable: EnvVariablesTable
    private val configEnvTable: EnvVariablesTable
    private val panel: JPanel

    init {
        title = "Environment Variables"
        // Rows start from the field's current vars, which the field re-parses from its text just
        // before opening this dialog.
        val userVars = convertToVariables(parentComponent.env.vars, readOnly = false)
        userEnvTable = createEnvVariablesTable(userVars, editable = true)
        val label = JLabel("User environment variables:").also {
            it.labelFor = userEnvTable.tableView.component
        }
        shouldInheritCheckBox = JCheckBox("Inherit from config").also {
            it.isSelected = parentComponent.env.shouldInheritFromConfig
            // The listener reads configEnvTable, which is assigned further down; clicks can only
            // arrive after construction, so it is set by then.
            it.addActionListener { updateConfigEnvTable() }
        }
        val configVars = convertToVariables(
            AsfpProjectManager.getInstance(parentComponent.project).environmentVariables,
            readOnly = true
        )
        configEnvTable = createEnvVariablesTable(configVars, editable = false)
        // Sync the enabled state with the initial checkbox value, because the action listener only
        // runs on later clicks.
        updateConfigEnvTable()

        panel = JPanel(MigLayout("fill, ins 0, gap 0, hidemode 3")).also { panel ->
            panel.add(label, "hmax pref, wrap")
            panel.add(userEnvTable.component, "push, grow, wrap, gaptop 5")
            panel.add(shouldInheritCheckBox, "hmax pref, wrap, gaptop 5")
            panel.add(configEnvTable.component, "push, grow, wrap, gaptop 5")
        }

        // DialogWrapper.init() builds the window and asks createCenterPanel for its content, so
        // panel must be assigned before this call.
        init()
    }

    /**
     * Falls back to 500x500 when the base class offers no size.
     */
    override fun getInitialSize(): Dimension = super.getInitialSize() ?: Dimension(500, 500)
    /**
     * The platform uses this key to remember the dialog's size and position between openings.
     */
    override fun getDimensionServiceKey(): String = "EnvironmentVariablesDialog"
    override fun createCenterPanel(): JComponent = panel

    override fun doValidate(): ValidationInfo? {
        for (variable in userEnvTable.environmentVariables) {
            val name = variable.name
            val value = variable.value
            // Fully empty rows are ignored; the first bad name or value ends the check, and its
            // message is shown.
            if (StringUtil.isEmpty(name) && StringUtil.isEmpty(value)) {
                continue
            }
            if (!EnvironmentUtil.isValidName(name)) {
                return ValidationInfo("Illegal environment variable name: $name")
            }
            if (!EnvironmentUtil.isValidValue(value)) {
                return ValidationInfo("Illegal environment variable value: $value")
            }
        }
        return super.doValidate()
    }

    override fun doOKAction() {
        // Commit any cell still being edited, so its text is included in environmentVariables
        // below.
        userEnvTable.stopEditing()
        parentComponent.updateUserVars(
            userEnvTable.environmentVariables
                .filter { it.name.isNotBlank() && it.value.isNotBlank() }
                .associate { it.name to it.value }
        )
        parentComponent.updateShouldInherit(shouldInheritCheckBox.isSelected)
        super.doOKAction()
    }

    private fun createEnvVariablesTable(
        variables: List<EnvironmentVariable>,
        editable: Boolean
    ) = EnvVarsTable(variables, editable)

    /**
     * Only the view is disabled; its rows stay visible while the box is unticked.
     */
    private fun updateConfigEnvTable() {
        configEnvTable.tableView.isEnabled = shouldInheritCheckBox.isSelected
    }


    companion object {
        fun convertToVariables(map: Map<String, String>, readOnly: Boolean): List<EnvironmentVariable> =
            map.map { (key, value) ->
                // Read-only entries keep their names fixed in the table.
                object : EnvironmentVariable(key, value, readOnly) {
                    override fun getNameIsWriteable(): Boolean = !readOnly
                }
            }
    }

    /**
     * Serves both tables; when not editable it turns off paste and returns null in place of the
     * add and remove actions.
     */
    class EnvVarsTable(vars: List<EnvironmentVariable>, private val isEditable: Boolean) : EnvVariablesTable() {
        init {
            setValues(vars)
            setPasteActionEnabled(isEditable)
        }

        override fun createAddAction(): AnActionButtonRunnable? = if (isEditable) super.createAddAction() else null
        override fun createRemoveAction(): AnActionButtonRunnable? =
            if (isEditable) super.createRemoveAction() else null
    }
}
