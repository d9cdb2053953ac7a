// Stand-in for the IntelliJ Platform's marker of a run configuration whose debug is started by its own runner.
package com.intellij.execution.configurations

interface RunConfigurationWithSuppressedDefaultDebugAction
