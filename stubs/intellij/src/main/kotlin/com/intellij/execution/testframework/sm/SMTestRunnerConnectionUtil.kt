// Stand-in for the IntelliJ Platform's com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil: the test
// console is a plain console of the test process's output.
package com.intellij.execution.testframework.sm

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.ui.ConsoleView

object SMTestRunnerConnectionUtil {
  @JvmStatic
  fun createConsole(testFrameworkName: String, consoleProperties: SMTRunnerConsoleProperties): ConsoleView =
    ConsoleViewImpl(consoleProperties.configuration.project, false)
}
