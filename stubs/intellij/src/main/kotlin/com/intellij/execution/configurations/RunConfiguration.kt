// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.RunConfiguration.
package com.intellij.execution.configurations

import com.intellij.execution.BeforeRunTask
import com.intellij.openapi.project.Project

interface RunConfiguration : RunProfile {
  val project: Project

  var name: String

  val factory: ConfigurationFactory?

  var beforeRunTasks: List<BeforeRunTask<*>>

  /** What starting the configuration with [executor] runs; null when it cannot start. */
  fun getState(executor: com.intellij.execution.Executor, environment: com.intellij.execution.runners.ExecutionEnvironment): RunProfileState? = null

  /** Throws [RuntimeConfigurationException] when the settings are not right. */
  @Throws(RuntimeConfigurationException::class)
  fun checkConfiguration() {}

  /** The form that edits this configuration, or null when it has none. */
  fun getConfigurationEditor(): com.intellij.openapi.options.SettingsEditor<out RunConfiguration>? = null
}
