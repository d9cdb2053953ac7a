/*
 * Makes new local terminals start in the folder returned by getAndroidBuildTop for the project.
 */
package com.android.tools.asfp.project

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.terminal.LocalTerminalCustomizer

@StabilityInferred(parameters = 0)
class AsfpLocalTerminalCustomizer : LocalTerminalCustomizer() {
  override fun getDefaultFolder(project: Project): String = getAndroidBuildTop(project)
}
