/*
 * Opens new local terminals in the repo directory named by the project config, or in the default
 * folder when there is no config.
 */
package com.android.tools.asfp.project

import com.intellij.openapi.project.Project
import org.jetbrains.plugins.terminal.LocalTerminalCustomizer

class AsfpLocalTerminalCustomizer : LocalTerminalCustomizer() {
    override fun getDefaultFolder(project: Project): String? {
        return AsfpProjectManager.getInstance(project).asfpConfig?.repo
    }
}
