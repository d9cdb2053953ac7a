// Stand-in for the IntelliJ Platform's com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties:
// what a test console shows.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration

open class SMTRunnerConsoleProperties(val configuration: RunConfiguration, val testFrameworkName: String, val executor: Executor)
