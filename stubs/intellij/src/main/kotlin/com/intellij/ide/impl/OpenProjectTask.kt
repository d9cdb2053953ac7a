// Stand-in for the IntelliJ Platform's com.intellij.ide.impl.OpenProjectTask: how to open a project; [beforeOpen]
// runs on the new project before its startup activities.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

data class OpenProjectTask(
  val forceOpenInNewFrame: Boolean = false,
  val projectToClose: Project? = null,
  val beforeOpen: ((Project) -> Unit)? = null,
) {
  /** A project made already (by ProjectManagerEx.newProject) that opening shows. */
  var project: Project? = null
    private set

  var isNewProject: Boolean = false
    private set

  var projectName: String? = null
    private set

  fun withProject(project: Project?): OpenProjectTask = with { this.project = project }

  fun asNewProject(): OpenProjectTask = with { isNewProject = true }

  fun withProjectName(projectName: String?): OpenProjectTask = with { this.projectName = projectName }

  private fun with(change: OpenProjectTask.() -> Unit): OpenProjectTask = copy().also {
    it.project = project
    it.isNewProject = isNewProject
    it.projectName = projectName
    it.change()
  }

  companion object {
    @JvmStatic fun build(): OpenProjectTask = OpenProjectTask()
  }
}
