// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.LocatableRunConfigurationOptions: the
// stored state of a run configuration made from a place in the code.
package com.intellij.execution.configurations

import com.intellij.openapi.components.BaseState

open class LocatableRunConfigurationOptions : RunConfigurationOptions()
