/*
 * A text field holding user environment variables as semicolon-separated text, with a button that
 * opens EnvironmentVariablesDialog for table editing. All state lives in the single env value, and
 * the private userVars and shouldInheritFromConfig properties read and replace it through its copy
 * helpers. Typing reparses the text into env, while updateUserVars goes the other way and rewrites
 * the text. Registered change listeners are notified whenever env is replaced by an unequal value.
 */
package com.android.tools.asfp.run.env

import com.intellij.execution.ExecutionBundle
import com.intellij.execution.util.EnvVariablesTable
import com.intellij.icons.AllIcons
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.UserActivityProviderComponent
import com.intellij.util.containers.ContainerUtil
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.Icon
import javax.swing.KeyStroke
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener
import javax.swing.event.DocumentEvent

class EnvironmentVariablesTextFieldWithBrowseButton(val project: Project, initialEnv: EnvironmentVariables) :
    TextFieldWithBrowseButton.NoPathCompletion(), UserActivityProviderComponent {
    /**
     * A copy-on-write list lets listeners be added or removed while fireStateChanged is iterating.
     */
    private val listeners: MutableList<ChangeListener> = ContainerUtil.createLockFreeCopyOnWriteList()

    var env: EnvironmentVariables = initialEnv
        set(value) {
            val prev = field
            field = value
            // Equality is the data class comparison of map and flag, so reassigning an equal value
            // notifies nobody.
            if (prev != value) fireStateChanged()
        }

    private var userVars: Map<String, String>
        get() = env.vars
        set(value) {
            env = env.withVars(value)
        }

    private var shouldInheritFromConfig: Boolean
        get() = env.shouldInheritFromConfig
        set(value) {
            env = env.withShouldInheritFromConfig(value)
        }

    private val envText: String
        get() = EnvironmentVariables.stringifyVars(userVars)

    init {
        with(this) {
            addActionListener {
                // Reparses the current text first, so the dialog opens with whatever the user has
                // typed.
                userVars = EnvVariablesTable.parseEnvsFromText(text)
                createEnvTableDialog().show()
            }
            with(textField) {
                document.addDocumentListener(object : DocumentAdapter() {
                    override fun textChanged(e: DocumentEvent) {
                        userVars = EnvVariablesTable.parseEnvsFromText(text)
                    }
                })
            }
        }
    }

    override fun getDefaultIcon(): Icon = AllIcons.General.InlineVariables

    override fun getHoveredIcon(): Icon = AllIcons.General.InlineVariablesHover

    override fun addChangeListener(changeListener: ChangeListener) {
        listeners.add(changeListener)
    }

    override fun removeChangeListener(changeListener: ChangeListener) {
        listeners.remove(changeListener)
    }

    override fun getIconTooltip(): String {
        return ExecutionBundle.message("specify.environment.variables.tooltip") +
                " (" + KeymapUtil.getKeystrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK)) + ")"
    }

    fun reset(env: EnvironmentVariables) {
        updateUserVars(env.vars)
        updateShouldInherit(env.shouldInheritFromConfig)
    }

    fun updateUserVars(vars: Map<String, String>) {
        userVars = vars
        // Setting text fires the document listener, which parses the text back into userVars; when
        // that yields an equal map, no second notification is sent.
        updateText()
    }

    fun updateShouldInherit(shouldInherit: Boolean) {
        this.shouldInheritFromConfig = shouldInherit
    }

    private fun createEnvTableDialog() = EnvironmentVariablesDialog(this)

    private fun updateText() {
        text = envText
    }

    private fun fireStateChanged() {
        for (listener in listeners) {
            // Each listener gets its own ChangeEvent with this field as the source.
            listener.stateChanged(ChangeEvent(this))
        }
    }
}
