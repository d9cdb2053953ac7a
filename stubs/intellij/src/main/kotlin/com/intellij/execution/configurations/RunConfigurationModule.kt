// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.RunConfigurationModule: the module a
// run configuration is for.
package com.intellij.execution.configurations

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

open class RunConfigurationModule(val project: Project) {
  var module: Module? = null
}
