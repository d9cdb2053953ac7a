// Stand-in for the IntelliJ Platform's com.intellij.ui.tabs.JBTabsFactory: makes tab strips.
package com.intellij.ui.tabs

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.tabs.impl.JBTabsImpl

object JBTabsFactory {
  @JvmStatic
  fun createEditorTabs(project: Project?, parentDisposable: Disposable): JBTabs = JBTabsImpl()

  @JvmStatic
  fun createTabs(project: Project?, parentDisposable: Disposable): JBTabs = JBTabsImpl()
}
