// Stand-in for the IntelliJ Platform's com.intellij.execution.filters.TextConsoleBuilderFactory.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

class TextConsoleBuilderFactory private constructor() {
  fun createBuilder(project: Project): TextConsoleBuilder = TextConsoleBuilder(project)

  companion object {
    private val instance = TextConsoleBuilderFactory()

    // A fixed object, not the platform's application service.
    @JvmStatic fun getInstance(): TextConsoleBuilderFactory = instance
  }
}
