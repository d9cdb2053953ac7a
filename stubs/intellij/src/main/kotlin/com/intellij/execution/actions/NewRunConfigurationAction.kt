// Stand-in for the IntelliJ Platform's Run > Edit Configurations, "+" only: asks for a registered configuration type
// (extension point com.intellij.configurationType), a name and, for a module-based one, its module, then shows the
// configuration's own form if it has one (OK, Apply, Cancel), then its before-launch tasks; adds the configuration to the run manager and selects it.
package com.intellij.execution.actions

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.options.SettingsEditor
import javax.swing.JOptionPane

class NewRunConfigurationAction : AnAction("New Run Configuration...") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && EP_NAME.extensionList.isNotEmpty()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val types = EP_NAME.extensionList
    val type = choose("Configuration type:", types.map { it.displayName })?.let { name -> types.first { it.displayName == name } } ?: return
    val factory = type.configurationFactories.firstOrNull() ?: return
    val name = JOptionPane.showInputDialog(null, "Name:", type.displayName) ?: return
    val runManager = RunManager.getInstance(project)
    val settings = runManager.createConfiguration(name, factory)
    (settings.configuration as? ModuleBasedConfiguration<*>)?.let { configuration ->
      val modules = ModuleManager.getInstance(project).modules
      val moduleName = choose("Module:", modules.map { it.name }) ?: return
      configuration.configurationModule.module = modules.first { it.name == moduleName }
    }
    if (!edit(settings.configuration, type.displayName)) return
    addBeforeRunTasks(settings.configuration, e.dataContext)
    runManager.addConfiguration(settings)
    runManager.setSelectedConfiguration(settings)
  }

  /** Shows the configuration's own form, if it has one; false when the user cancels it. */
  private fun edit(configuration: RunConfiguration, title: String): Boolean {
    @Suppress("UNCHECKED_CAST")
    val editor = configuration.getConfigurationEditor() as SettingsEditor<RunConfiguration>? ?: return true
    editor.resetFrom(configuration)
    // Apply applies the form and resets it from the configuration, as the platform's dialog does; OK applies and closes it.
    val options = arrayOf("OK", "Apply", "Cancel")
    while (true) {
      val answer = JOptionPane.showOptionDialog(null, editor.component, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0])
      if (answer != 0 && answer != 1) return false
      commitTypedText(editor.component)
      editor.applyTo(configuration)
      if (answer == 0) return true
      editor.resetFrom(configuration)
    }
  }

  /** An editable combo box's typed text becomes its selection, as the form's focus leaving it does in the IDE. */
  private fun commitTypedText(component: java.awt.Component) {
    if (component is javax.swing.JComboBox<*> && component.isEditable) {
      val typed = component.editor.item
      if (typed != component.selectedItem) component.selectedItem = typed
    }
    (component as? java.awt.Container)?.components?.forEach(::commitTypedText)
  }

  /**
   * The "Before launch" list: each registered provider's task for the configuration, added when the provider makes it
   * enabled, else when the user wants it (configured first, if it can be).
   */
  private fun addBeforeRunTasks(configuration: RunConfiguration, dataContext: DataContext) {
    for (provider in BeforeRunTaskProvider.EP_NAME.extensionList) {
      @Suppress("UNCHECKED_CAST")
      provider as BeforeRunTaskProvider<BeforeRunTask<*>>
      val task = provider.createTask(configuration) ?: continue
      if (!task.isEnabled()) {
        val answer = JOptionPane.showConfirmDialog(null, "Before launch: ${provider.getName()}?", "Before Launch", JOptionPane.YES_NO_OPTION)
        if (answer != JOptionPane.YES_OPTION) continue
        if (provider.isConfigurable()) provider.configureTask(dataContext, configuration, task)
        task.setEnabled(true)
      }
      configuration.beforeRunTasks += task
    }
  }

  private fun choose(message: String, names: List<String>): String? {
    val options = names.toTypedArray()
    return JOptionPane.showInputDialog(null, message, "New Run Configuration", JOptionPane.QUESTION_MESSAGE, null, options, options.firstOrNull()) as String?
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ConfigurationType> = ExtensionPointName.create("com.intellij.configurationType")
  }
}
