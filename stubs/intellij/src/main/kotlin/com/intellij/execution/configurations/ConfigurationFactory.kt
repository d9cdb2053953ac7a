// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.ConfigurationFactory: makes the run
// configurations of one type.
package com.intellij.execution.configurations

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.Project

abstract class ConfigurationFactory {
  val type: ConfigurationType

  constructor(type: ConfigurationType) {
    this.type = type
  }

  /** For a type that is its own factory. */
  protected constructor() {
    type = this as ConfigurationType
  }

  abstract fun createTemplateConfiguration(project: Project): RunConfiguration

  open fun createConfiguration(name: String?, template: RunConfiguration): RunConfiguration = template.also { if (name != null) it.name = name }

  /** The class of the configurations' stored state, or null. */
  open fun getOptionsClass(): Class<out BaseState>? = null

  open fun isEditableInDumbMode(): Boolean = false

  open fun isApplicable(project: Project): Boolean = true
}
