// Stand-in for the Terminal plug-in's org.jetbrains.plugins.terminal.LocalTerminalCustomizer (extension
// `org.jetbrains.plugins.terminal.localTerminalCustomizer`): the folder a project's terminal starts in.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.project.Project

abstract class LocalTerminalCustomizer {
  /** The folder, or null for the project's own. */
  open fun getDefaultFolder(project: Project): String? = null
}
