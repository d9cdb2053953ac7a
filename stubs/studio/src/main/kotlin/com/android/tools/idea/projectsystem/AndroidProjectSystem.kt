// Stand-in for the IDE's com.android.tools.idea.projectsystem.AndroidProjectSystem: the build system behind a project.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.project.Project

interface AndroidProjectSystem {
  val project: Project

  /** The module system of [module] (a build system without one answers that it has none). */
  fun getModuleSystem(module: com.intellij.openapi.module.Module): AndroidModuleSystem =
    throw UnsupportedOperationException("${javaClass.simpleName} has no module system")
}
