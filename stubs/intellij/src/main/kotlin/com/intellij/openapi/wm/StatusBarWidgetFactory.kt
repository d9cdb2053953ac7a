// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBarWidgetFactory (extension point
// com.intellij.statusBarWidgetFactory): makes a project's status bar widget.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

interface StatusBarWidgetFactory {
  fun getId(): String

  fun getDisplayName(): String

  fun isAvailable(project: Project): Boolean = true

  fun createWidget(project: Project, scope: CoroutineScope): StatusBarWidget = createWidget(project)

  fun createWidget(project: Project): StatusBarWidget = throw UnsupportedOperationException("${getId()} makes no widget")
}
