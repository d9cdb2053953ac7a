/*
 * A text field with a browse button that holds an EnvironmentVariables value and keeps its vars in
 * step with the typed text. Typing re-parses the text into the vars. Clicking the button re-parses
 * the text and opens EnvironmentVariablesDialog, which writes back through updateUserVars and
 * updateShouldInherit. Every change passes through the env setter, which notifies registered
 * ChangeListeners only when the new value differs from the old.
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

class EnvironmentVariablesTextFieldWithBrowseButton(
    val project: Project,
    initialEnv: EnvironmentVariables
) : TextFieldWithBrowseButton.NoPathCompletion(), UserActivityProviderComponent {

    /**
     * Typed as a read-only List, but add and remove cast it back to MutableList; the copy-on-write
     * list lets fireStateChanged iterate while listeners change.
     */
    private val listeners: List<ChangeListener> = ContainerUtil.createLockFreeCopyOnWriteList<ChangeListener>()

    var env: EnvironmentVariables = initialEnv
        set(value) {
            val prev = field
            field = value
            // Data-class equality compares map contents and the flag, so re-parsing unchanged text
            // fires nothing.
            if (prev != value) {
                fireStateChanged()
            }
        }

    /**
     * Both private properties replace the whole env, so each write goes through the env setter and
     * its change check.
     */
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
    private val envText get() = EnvironmentVariables.stringifyVars(userVars)

    init {
        addActionListener {
            // Re-read the text first so the dialog starts from what is currently in the field.
            userVars = EnvVariablesTable.parseEnvsFromText(text)
            val dlg = createEnvTableDialog()
            dlg.show()
        }

        textField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                // Typing changes only the vars; the inherit flag is left as it is.
                userVars = EnvVariablesTable.parseEnvsFromText(text)
            }
        })
    }

    override fun getDefaultIcon(): Icon = AllIcons.General.InlineVariables
    override fun getHoveredIcon(): Icon = AllIcons.General.InlineVariablesHover

    override fun addChangeListener(changeListener: ChangeListener) {
        (listeners as MutableList<ChangeListener>).add(changeListener)
    }

    override fun removeChangeListener(changeListener: ChangeListener) {
        (listeners as MutableList<ChangeListener>).remove(changeListener)
    }

    override fun getIconTooltip(): String = ExecutionBundle.message("specify.environment.variables.tooltip") +
            " (" + KeymapUtil.getKeystrokeText(
        KeyStroke.getKeyStroke(
            KeyEvent.VK_ENTER,
            InputEvent.SHIFT_DOWN_MASK
        )
    ) + ")"

    /**
     * Vars are set before the flag, so listeners may be notified twice, once for each part that
     * changed.
     */
    fun reset(env: EnvironmentVariables) {
        updateUserVars(env.vars)
        updateShouldInherit(env.shouldInheritFromConfig)
    }

    fun updateUserVars(vars: Map<String, String>) {
        userVars = vars
        // Setting text fires textChanged, which parses the text back into userVars; if trimming
        // altered an entry, such as " A" becoming A, the parsed map differs and a second change
        // event fires.
        updateText()
    }

    fun updateShouldInherit(shouldInherit: Boolean) {
        shouldInheritFromConfig = shouldInherit
    }

    private fun createEnvTableDialog(): EnvironmentVariablesDialog = EnvironmentVariablesDialog(this)

    private fun updateText() {
        text = envText
    }

    private fun fireStateChanged() {
        // Each listener gets a new ChangeEvent with this field as its source.
        listeners.forEach { listener ->
            listener.stateChanged(ChangeEvent(this))
        }
    }
}
