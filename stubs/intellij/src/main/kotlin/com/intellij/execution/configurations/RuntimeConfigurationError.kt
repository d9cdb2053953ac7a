// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.RuntimeConfigurationError: settings with
// which the configuration cannot run.
package com.intellij.execution.configurations

class RuntimeConfigurationError(message: String) : RuntimeConfigurationException(message)
