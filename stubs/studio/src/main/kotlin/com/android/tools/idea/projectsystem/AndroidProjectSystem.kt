// Stand-in for the IDE's com.android.tools.idea.projectsystem.AndroidProjectSystem: the build system behind a project.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.project.Project

interface AndroidProjectSystem {
  val project: Project
}
