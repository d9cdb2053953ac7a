// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.RunConfigurationOptions: the stored state
// of a run configuration.
package com.intellij.execution.configurations

import com.intellij.openapi.components.BaseState

open class RunConfigurationOptions : BaseState()
