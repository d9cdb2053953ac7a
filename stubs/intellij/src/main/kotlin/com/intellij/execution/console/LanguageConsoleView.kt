// Stand-in for the IntelliJ Platform's com.intellij.execution.console.LanguageConsoleView: a console with an input line,
// whose output is shown by its history viewer.
package com.intellij.execution.console

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.editor.Editor

interface LanguageConsoleView : ConsoleView {
  val historyViewer: Editor
}
