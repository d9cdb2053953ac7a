// Stand-in for the IntelliJ Platform's ExternalSystemTaskId: names one run of an external build system's tasks and the
// project it runs for.
package com.intellij.openapi.externalSystem.model.task

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.atomic.AtomicLong

class ExternalSystemTaskId private constructor(val projectSystemId: String, val type: ExternalSystemTaskType, private val projectPath: String?) {
  val id: Long = NEXT.incrementAndGet()

  /** The open project the task runs for, or null when it is closed. */
  fun findProject(): Project? = ProjectManager.getInstance().openProjects.firstOrNull { it.basePath == projectPath }

  override fun toString() = "$projectSystemId:$type:$id"

  companion object {
    private val NEXT = AtomicLong()

    @JvmStatic fun create(projectSystemId: String, type: ExternalSystemTaskType, project: Project): ExternalSystemTaskId =
      ExternalSystemTaskId(projectSystemId, type, project.basePath)
  }
}
