package com.android.tools.asfp.project

import com.intellij.openapi.project.Project
import org.jetbrains.plugins.terminal.LocalTerminalCustomizer

/** Class responsible for "installing" ASfP-specific settings to a project terminal. */
class AsfpLocalTerminalCustomizer : LocalTerminalCustomizer() {
  /** The configured repo is used as the default folder for new terminal instances. */
  override fun getDefaultFolder(project: Project): String? {
    // A malformed config gives null, which leaves the choice of starting folder to the terminal.
    val asfpConfig = AsfpProjectManager.getInstance(project).asfpConfig ?: return null

    return asfpConfig.repo
  }
}
