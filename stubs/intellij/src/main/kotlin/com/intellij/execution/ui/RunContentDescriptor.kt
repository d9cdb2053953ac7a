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
) {
  /** The window content showing this descriptor, once it is shown. */
  var attachedContent: Any? = null
}
