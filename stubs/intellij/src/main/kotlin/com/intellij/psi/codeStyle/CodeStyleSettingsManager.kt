// Stand-in for the IntelliJ Platform's com.intellij.psi.codeStyle.CodeStyleSettingsManager: a project's code style.
package com.intellij.psi.codeStyle

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class CodeStyleSettingsManager {
  var mainProjectCodeStyle: CodeStyleSettings? = null

  /** Counts the changes announced, for the editors that would reformat after one. */
  var modificationCount: Long = 0
    private set

  fun notifyCodeStyleSettingsChanged() {
    modificationCount++
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): CodeStyleSettingsManager = project.service()
  }
}
