// Stand-in for the IDE's com.android.tools.idea.projectsystem.ProjectSystemUtil (getProjectSystem).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.project.Project

fun Project.getProjectSystem(): AndroidProjectSystem = ProjectSystemService.getInstance(this).projectSystem

object ProjectSystemUtil {
  @JvmStatic fun getProjectSystem(project: Project): AndroidProjectSystem = project.getProjectSystem()

  @JvmStatic fun getModuleSystem(module: com.intellij.openapi.module.Module): AndroidModuleSystem = module.getModuleSystem()
}
