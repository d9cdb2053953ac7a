// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.DaemonCodeAnalyzer. This host's highlighting
// pass over the open files is the one that asks the editor notification providers (the file-wide highlighters' banners
// among them) for their banners: a restart runs it again for every open file.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.EditorNotifications

@Service(Service.Level.PROJECT)
class DaemonCodeAnalyzer(private val project: Project) {
  /** Asks for the open files to be analysed again, for [reason]. */
  fun restart(reason: String) {
    if (!project.isDisposed) EditorNotifications.getInstance(project).updateAllNotifications()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DaemonCodeAnalyzer = project.service()
  }
}
