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

  val selectedConfiguration: RunnerAndConfigurationSettings? get() = selected

  val allSettings: List<RunnerAndConfigurationSettings> get() = settings.toList()

  fun createConfiguration(name: String, factory: ConfigurationFactory): RunnerAndConfigurationSettings =
    RunnerAndConfigurationSettings(factory.createConfiguration(name, factory.createTemplateConfiguration(project)))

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
