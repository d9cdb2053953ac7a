// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.RunContentDescriptor: one tab of the Run or Debug
// window, showing [component] for the run of [processHandler].
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import javax.swing.JComponent

open class RunContentDescriptor(
  val executionConsole: Any?,
  val processHandler: ProcessHandler?,
  val component: JComponent?,
  val displayName: String,
) : com.intellij.openapi.Disposable {
  /** A tab with an icon (this host's tabs are windows and show none). */
  constructor(executionConsole: Any?, processHandler: ProcessHandler?, component: JComponent?, displayName: String, icon: javax.swing.Icon?) :
    this(executionConsole, processHandler, component, displayName)

  /** The window content showing this descriptor, once it is shown. */
  var attachedContent: Any? = null

  /** Closing the tab disposes the descriptor, and with it what is registered under it. */
  override fun dispose() {}
}
