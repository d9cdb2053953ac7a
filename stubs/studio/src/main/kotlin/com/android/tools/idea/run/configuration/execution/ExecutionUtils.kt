// Stand-in for Android Studio's com.android.tools.idea.run.configuration.execution.ExecutionUtils: console line printing.
package com.android.tools.idea.run.configuration.execution

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType

object ExecutionUtils {
  @JvmStatic
  fun println(console: ConsoleView, text: String) = console.print(text + "\n", ConsoleViewContentType.NORMAL_OUTPUT)

  @JvmStatic
  fun printlnError(console: ConsoleView, text: String) = console.print(text + "\n", ConsoleViewContentType.ERROR_OUTPUT)
}
