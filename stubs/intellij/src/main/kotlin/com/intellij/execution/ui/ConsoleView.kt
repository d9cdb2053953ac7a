// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.ConsoleView.
package com.intellij.execution.ui

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import javax.swing.JComponent

/** A text view that output is printed to. */
interface ConsoleView : com.intellij.openapi.Disposable {
  val component: JComponent

  fun print(text: String, contentType: ConsoleViewContentType)

  fun clear()

  /** Prints the output of [processHandler] from now on. */
  fun attachToProcess(processHandler: ProcessHandler)

  /** Prints [text] as a link that runs [info] (plain text here). */
  override fun dispose() {}

  /** Scrolls to the last printed line. */
  fun requestScrollingToEnd() {}

  fun printHyperlink(text: String, info: HyperlinkInfo?) = print(text, ConsoleViewContentType.NORMAL_OUTPUT)
}
