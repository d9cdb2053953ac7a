// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.RuntimeConfigurationWarning: settings
// that may be wrong, with which the configuration still runs.
package com.intellij.execution.configurations

class RuntimeConfigurationWarning(message: String) : RuntimeConfigurationException(message)
