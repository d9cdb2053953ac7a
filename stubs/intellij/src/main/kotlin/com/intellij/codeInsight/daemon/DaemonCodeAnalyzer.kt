// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.DaemonCodeAnalyzer. This host runs no
// highlighting passes, so there is nothing to restart.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project

class DaemonCodeAnalyzer private constructor() {
  /** Asks for the open files to be analysed again, for [reason]. */
  fun restart(reason: String) {}

  companion object {
    private val instance = DaemonCodeAnalyzer()

    @JvmStatic
    fun getInstance(project: Project): DaemonCodeAnalyzer = instance
  }
}
