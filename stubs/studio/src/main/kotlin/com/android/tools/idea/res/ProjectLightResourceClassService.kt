// Stand-in for the IDE's com.android.tools.idea.res.ProjectLightResourceClassService: a project's light R classes
// (this host builds no light classes, so it holds none).
package com.android.tools.idea.res

import com.android.tools.idea.projectsystem.LightResourceClassService
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ProjectLightResourceClassService(val project: Project) : LightResourceClassService {
  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectLightResourceClassService = project.getService(ProjectLightResourceClassService::class.java)
  }
}
