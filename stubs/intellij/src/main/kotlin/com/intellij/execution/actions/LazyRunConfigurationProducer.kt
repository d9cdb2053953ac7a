// Stand-in for the IntelliJ Platform's com.intellij.execution.actions.LazyRunConfigurationProducer: a producer whose
// factory is looked up when first needed.
package com.intellij.execution.actions

import com.intellij.execution.configurations.RunConfiguration

abstract class LazyRunConfigurationProducer<T : RunConfiguration> : RunConfigurationProducer<T>()
