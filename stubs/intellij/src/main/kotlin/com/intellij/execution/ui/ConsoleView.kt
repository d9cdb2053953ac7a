// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.ConsoleView.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import javax.swing.JComponent

/** A text view that output is printed to. */
interface ConsoleView {
  val component: JComponent

  fun print(text: String, contentType: ConsoleViewContentType)

  fun clear()

  /** Prints the output of [processHandler] from now on. */
  fun attachToProcess(processHandler: ProcessHandler)
}
