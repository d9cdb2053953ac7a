/*
 * Base for Soong consoles. Subclasses supply a name and a ConsoleView, and the helpers here write
 * lines, error lines and hyperlinks to that console or attach a process's output to it. activate
 * does nothing unless a subclass overrides it.
 */
package com.android.tools.asfp.toolwindow

import com.android.tools.idea.run.configuration.execution.ExecutionUtils
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.Disposable

abstract class SoongConsoleView : Disposable {

  abstract val consoleName: String

  abstract val console: ConsoleView

  open suspend fun activate() = Unit

  /**
   * Nothing is released here; subclasses register their console as a Disposer child of this
   * object.
   */
  override fun dispose() {
  }

  fun clear() = console.clear()

  fun print(text: String) = ExecutionUtils.println(console, text)

  fun printErr(text: String) = ExecutionUtils.printlnError(console, text)

  fun printHyperlink(text: String, hyperlinkInfo: HyperlinkInfo?) =
    console.printHyperlink(text, hyperlinkInfo)

  fun attachToProcess(processHandler: ProcessHandler) = console.attachToProcess(processHandler)
}
