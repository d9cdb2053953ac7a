package com.android.tools.asfp.toolwindow

import com.android.tools.idea.run.configuration.execution.ExecutionUtils
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.Disposable

/**
 * Base class for managing realtime text consoles available in the Soong tool window.
 * Subclasses are responsible of defining specific behavior.
 */
abstract class SoongConsoleView : Disposable {
  abstract val consoleName: String
  /**
   * Subclasses register the console as a child of this Disposable so it is released along with it.
   */
  abstract val console: ConsoleView

  fun clear() {
    console.clear()
  }

  fun print(text: String) {
    // Each call writes the text followed by a line break.
    ExecutionUtils.println(console, text)
  }

  fun printErr(text: String) {
    ExecutionUtils.printlnError(console, text)
  }

  fun printHyperlink(text: String, hyperlinkInfo: HyperlinkInfo?) {
    console.printHyperlink(text, hyperlinkInfo)
  }

  /** Activate this tab in the sync console if relevant. */
  open suspend fun activate() {}

  /**
   * After attaching, output from the process is streamed into this console.
   */
  fun attachToProcess(processHandler: ProcessHandler) {
    console.attachToProcess(processHandler)
  }

  /** Nothing to release here; child disposables are registered with this one through [com.intellij.openapi.util.Disposer]. */
  override fun dispose() {}
}
