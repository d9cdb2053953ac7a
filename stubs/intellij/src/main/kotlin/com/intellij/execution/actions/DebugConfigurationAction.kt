// Stand-in for the IntelliJ Platform's Debug action: as the Run action, with the Debug executor.
package com.intellij.execution.actions

import com.intellij.execution.executors.DefaultDebugExecutor

class DebugConfigurationAction : RunConfigurationAction("Debug...", DefaultDebugExecutor::getDebugExecutorInstance)
