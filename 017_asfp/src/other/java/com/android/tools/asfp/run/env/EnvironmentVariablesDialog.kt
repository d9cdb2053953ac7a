/*
 * A modal dialog for editing user environment variables, with the project's configured variables
 * shown read-only beneath them. It reads its starting values from the owning text field's env. On
 * OK, it writes the edited map and the inherit checkbox back through that field's update methods.
 * Toggling the checkbox only enables or disables the config table. Size and position are
 * remembered under a fixed dimension key.
 */
package com.android.tools.asfp.run.env

import com.android.tools.asfp.project.AsfpProjectManager
import com.intellij.execution.util.EnvVariablesTable
import com.intellij.execution.util.EnvironmentVariable
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.EnvironmentUtil
import java.awt.Dimension
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class EnvironmentVariablesDialog(private val parentComponent: EnvironmentVariablesTextFieldWithBrowseButton) :
    DialogWrapper(parentComponent, true) {
    private val panel: JPanel
    private val userEnvTable: EnvVariablesTable
    private val configEnvTable: EnvVariablesTable
    private lateinit var shouldInheritCheckBox: JCheckBox

    init {
        title = "Environment Variables"
        // User rows are built writable (readOnly false), so both names and values can be edited.
        val userVars = convertToVariables(parentComponent.env.vars, false)
        userEnvTable = createEnvVariablesTable(userVars, true)
        val label = JLabel("User environment variables:").apply {
            labelFor = userEnvTable.tableView.component
        }
        shouldInheritCheckBox = JCheckBox("Inherit from config").apply {
            isSelected = parentComponent.env.shouldInheritFromConfig
            addActionListener {
                updateConfigEnvTable()
            }
        }
        // Config variables come from the project manager and are marked read-only, and their table
        // gets no add or remove actions.
        val configVars = convertToVariables(AsfpProjectManager.getInstance(parentComponent.project).environmentVariables, true)
        configEnvTable = createEnvVariablesTable(configVars, false)
        // Applies the checkbox's starting state to the config table once, before the panel is
        // built.
        updateConfigEnvTable()
        panel = JPanel(MigLayout("fill, ins 0, gap 0, hidemode 3")).apply {
            add(label, "hmax pref, wrap")
            add(userEnvTable.component, "push, grow, wrap, gaptop 5")
            add(shouldInheritCheckBox, "hmax pref, wrap, gaptop 5")
            add(configEnvTable.component, "push, grow, wrap, gaptop 5")
        }
        init()
    }

    override fun getInitialSize() = super.getInitialSize() ?: Dimension(500, 500)
    override fun getDimensionServiceKey() = "EnvironmentVariablesDialog"

    override fun createCenterPanel() = panel

    override fun doValidate(): ValidationInfo? {
        for (it in userEnvTable.environmentVariables) {
            val name = it.name
            val value = it.value
            // Rows with both name and value empty are skipped, so a freshly added blank row never
            // blocks OK.
            if (StringUtil.isEmpty(name) && StringUtil.isEmpty(value)) continue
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
        // Commits any cell still being edited, so its text is part of the environmentVariables
        // read below.
        userEnvTable.stopEditing()
        // Rows with a blank name or a blank value are dropped, and duplicate names keep the last
        // row, because associate overwrites earlier keys.
        parentComponent.updateUserVars(userEnvTable.environmentVariables
            .filter { it.name.isNotBlank() && it.value.isNotBlank() }
            .associate { it.name to it.value }
        )
        parentComponent.updateShouldInherit(shouldInheritCheckBox.isSelected)
        super.doOKAction()
    }

    private fun createEnvVariablesTable(variables: List<EnvironmentVariable>, userList: Boolean): EnvVarsTable {
        return EnvVarsTable(variables, userList)
    }

    private fun updateConfigEnvTable() {
        // Only enables or disables the table; it stays visible either way.
        configEnvTable.tableView.isEnabled = shouldInheritCheckBox.isSelected
    }

    /**
     * Paste, add and remove are available only when isEditable is true; read-only tables get null
     * actions.
     */
    class EnvVarsTable(vars: List<EnvironmentVariable>, private val isEditable: Boolean) : EnvVariablesTable() {
        init {
            setValues(vars)
            setPasteActionEnabled(isEditable)
        }

        override fun createAddAction() = if (isEditable) super.createAddAction() else null
        override fun createRemoveAction() = if (isEditable) super.createRemoveAction() else null
    }

    companion object {
        /*
         * The `readOnly` flag is also passed as the third constructor argument of EnvironmentVariable,
         * and `nameIsWriteable` is overridden to `!readOnly` so read-only variables can't be renamed.
         */
        fun convertToVariables(map: Map<String, String>, readOnly: Boolean): List<EnvironmentVariable> {
            return map.map { (key, value) -> object : EnvironmentVariable(key, value, readOnly) {
                override fun getNameIsWriteable() = !readOnly
            }}
        }
    }
}
