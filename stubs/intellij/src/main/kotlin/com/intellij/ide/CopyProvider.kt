// Stand-in for the IntelliJ Platform's com.intellij.ide.CopyProvider: what a component copies.
package com.intellij.ide

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext

interface CopyProvider {
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  fun performCopy(dataContext: DataContext)

  fun isCopyEnabled(dataContext: DataContext): Boolean

  fun isCopyVisible(dataContext: DataContext): Boolean
}
