// Stand-in for the IntelliJ Platform's com.intellij.ui.AppUIUtil: runs code on the UI thread while a project is open.
package com.intellij.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

object AppUIUtil {
  /** Runs [runnable] later on the UI thread, unless [project] has been disposed by then. */
  @JvmStatic
  fun invokeLaterIfProjectAlive(project: Project, runnable: Runnable) {
    ApplicationManager.getApplication().invokeLater { if (!project.isDisposed) runnable.run() }
  }
}
