// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.RuntimeConfigurationException: a run
// configuration's settings are not right (the run dialog shows the message).
package com.intellij.execution.configurations

open class RuntimeConfigurationException(message: String) : Exception(message)
