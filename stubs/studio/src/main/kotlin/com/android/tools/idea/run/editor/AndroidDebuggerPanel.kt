// Stand-in for the IDE's Debugger tab of the "Android App" run configuration: a choice of the registered debugger kinds
// that support the project, and the chosen kind's own settings form below it.
package com.android.tools.idea.run.editor

import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.AndroidDebuggerConfigurable
import com.android.tools.idea.execution.common.debug.AndroidDebuggerContext
import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.intellij.execution.configurations.RunConfiguration
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel

/**
 * Offers the context's debugger kinds that support the project in a combo box, with the chosen
 * kind's settings form shown below it and swapped on each selection. Each form is made once per
 * debugger id and loaded from saved state. resetFrom falls back to the first kind and reloads only
 * forms already made; applyTo saves the choice and those forms.
 */
class AndroidDebuggerPanel(private val runConfiguration: RunConfiguration, private val context: AndroidDebuggerContext) :
  JPanel(BorderLayout()) {
  private val debuggers = context.androidDebuggers.filter { it.supportsProject(runConfiguration.project) }
  val debuggerCombo = JComboBox(debuggers.toTypedArray()).apply {
    renderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean) =
        super.getListCellRendererComponent(list, (value as? AndroidDebugger<*>)?.displayName, index, selected, focus)
    }
  }
  private val configurables = HashMap<String, AndroidDebuggerConfigurable<AndroidDebuggerState>>()
  private val settings = JPanel(BorderLayout())

  init {
    add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
      add(JLabel("Debug type:"))
      add(debuggerCombo)
    }, BorderLayout.NORTH)
    add(javax.swing.JScrollPane(settings).apply { preferredSize = java.awt.Dimension(760, 560) }, BorderLayout.CENTER)
    debuggerCombo.addActionListener { showSettings() }
  }

  /** The form of each kind shown so far, by its id. */
  @Suppress("UNCHECKED_CAST")
  fun configurable(debugger: AndroidDebugger<*>): AndroidDebuggerConfigurable<AndroidDebuggerState> =
    configurables.getOrPut(debugger.id) {
      (debugger.createConfigurable(runConfiguration) as AndroidDebuggerConfigurable<AndroidDebuggerState>).also { form ->
        context.getAndroidDebuggerState<AndroidDebuggerState>(debugger.id)?.let(form::resetFrom)
      }
    }

  private fun showSettings() {
    settings.removeAll()
    (debuggerCombo.selectedItem as? AndroidDebugger<*>)?.let { configurable(it).component?.let(settings::add) }
    settings.revalidate()
    settings.repaint()
    javax.swing.SwingUtilities.getWindowAncestor(this)?.pack()
  }

  fun resetFrom(context: AndroidDebuggerContext) {
    debuggerCombo.selectedItem = debuggers.firstOrNull { it.id == context.debuggerType } ?: debuggers.firstOrNull()
    for (debugger in debuggers) {
      configurables[debugger.id]?.let { form -> context.getAndroidDebuggerState<AndroidDebuggerState>(debugger.id)?.let(form::resetFrom) }
    }
    showSettings()
  }

  fun applyTo(context: AndroidDebuggerContext) {
    val chosen = debuggerCombo.selectedItem as? AndroidDebugger<*> ?: return
    context.debuggerType = chosen.id
    for ((id, form) in configurables) context.getAndroidDebuggerState<AndroidDebuggerState>(id)?.let(form::applyTo)
  }
}
