// Stand-in for the IntelliJ Platform's com.intellij.application.options.CodeStyle: a project's main code style.
package com.intellij.application.options

import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsManager

object CodeStyle {
  @JvmStatic fun setMainProjectSettings(project: Project, settings: CodeStyleSettings) {
    CodeStyleSettingsManager.getInstance(project).mainProjectCodeStyle = settings
  }
}
