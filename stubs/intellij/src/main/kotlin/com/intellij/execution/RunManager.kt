// Stand-in for the IntelliJ Platform's com.intellij.execution.RunManager: a project's run configurations and the
// selected one (kept for the session).
package com.intellij.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class RunManager(private val project: Project) {
  private val settings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()

  @Volatile
  private var selected: RunnerAndConfigurationSettings? = null

  var selectedConfiguration: RunnerAndConfigurationSettings?
    get() = selected
    @JvmName("setSelectedConfigurationValue") set(value) {
      selected = value
    }

  val allSettings: List<RunnerAndConfigurationSettings> get() = settings.toList()

  fun createConfiguration(name: String, factory: ConfigurationFactory): RunnerAndConfigurationSettings =
    RunnerAndConfigurationSettings(factory.createConfiguration(name, factory.createTemplateConfiguration(project)))

  /** A configuration of the first factory of the registered type [typeClass]. */
  fun createConfiguration(name: String, typeClass: Class<out com.intellij.execution.configurations.ConfigurationType>): RunnerAndConfigurationSettings {
    val app = com.intellij.openapi.application.ApplicationManager.getApplication() as com.intellij.openapi.application.impl.ApplicationImpl
    val type = app.extensionArea.getExtensions("com.intellij.configurationType").firstOrNull { typeClass.isInstance(it) }
      as com.intellij.execution.configurations.ConfigurationType? ?: typeClass.getDeclaredConstructor().newInstance()
    return createConfiguration(name, type.configurationFactories.first())
  }

  /**
   * This stub appends every settings object it is given, even one already added, so duplicates
   * pile up and a lookup by name returns the first; the platform's RunManager keeps one entry per
   * configuration.
   */
  fun addConfiguration(settings: RunnerAndConfigurationSettings) {
    this.settings += settings
  }

  fun findConfigurationByName(name: String?): RunnerAndConfigurationSettings? = settings.firstOrNull { it.name == name }

  fun setSelectedConfiguration(settings: RunnerAndConfigurationSettings?) {
    selected = settings
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): RunManager = project.getService(RunManager::class.java)
  }
}
