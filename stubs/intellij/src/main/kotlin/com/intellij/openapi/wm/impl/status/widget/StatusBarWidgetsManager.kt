// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager: asks the
// project's status bar to check a widget factory again (adding its widget when it became available, removing it when
// it no longer is).
package com.intellij.openapi.wm.impl.status.widget

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl

@Service(Service.Level.PROJECT)
class StatusBarWidgetsManager(private val project: Project) {
  /** The status bar of the project's window, once it shows. */
  internal var statusBar: IdeStatusBarImpl? = null

  fun updateWidget(factoryExtension: Class<out StatusBarWidgetFactory>) {
    statusBar?.updateFactory(factoryExtension)
  }
}
