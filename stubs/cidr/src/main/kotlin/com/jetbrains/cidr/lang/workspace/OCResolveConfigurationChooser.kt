// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.OCResolveConfigurationChooser: picks the resolve configuration
// a file is analysed with, among those that hold it.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project

interface OCResolveConfigurationChooser {
  fun selectSuitableResolveConfiguration(project: Project, configurations: MutableCollection<out OCResolveConfiguration>): OCResolveConfiguration?

  /** The configuration chosen before the user picks one: by default the suitable one. */
  fun selectPreselectedResolveConfiguration(project: Project, configurations: MutableList<out OCResolveConfiguration>): OCResolveConfiguration? =
    selectSuitableResolveConfiguration(project, configurations)
}
