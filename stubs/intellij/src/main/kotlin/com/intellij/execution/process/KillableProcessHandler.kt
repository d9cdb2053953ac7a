// Stand-in for the IntelliJ Platform's com.intellij.execution.process.KillableProcessHandler: a process that can also
// be killed at once.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine

open class KillableProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine) {
  /** Ends the process (and its children) without waiting for it to stop by itself. */
  fun killProcess() {
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
  }

  /** Asks the process and its children to stop, as the platform does: a shell's children would outlive it otherwise. */
  override fun destroyProcessImpl() {
    val children = process.descendants().toList()
    super.destroyProcessImpl()
    children.forEach { it.destroy() }
  }
}
