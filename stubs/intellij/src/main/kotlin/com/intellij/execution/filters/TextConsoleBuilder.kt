// Stand-in for the IntelliJ Platform's com.intellij.execution.filters.TextConsoleBuilder: makes a console view.
package com.intellij.execution.filters

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

open class TextConsoleBuilder(private val project: Project) {
  /** A new read-only console. */
  open val console: ConsoleView
    get() = ConsoleViewImpl(project, true)
}
