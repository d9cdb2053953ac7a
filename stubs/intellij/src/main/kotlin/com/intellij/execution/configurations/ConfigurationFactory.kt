// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.ConfigurationFactory: makes the run
// configurations of one type.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

abstract class ConfigurationFactory(val type: ConfigurationType) {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration

  open fun createConfiguration(name: String, template: RunConfiguration): RunConfiguration = template.also { it.name = name }
}
