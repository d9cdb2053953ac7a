// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.impl.VcsProjectLog: the project's VCS log, whose data is
// the Git repository of the project's folder (none when the folder is not one).
package com.intellij.vcs.log.impl

import com.intellij.openapi.project.Project
import com.intellij.vcs.log.data.VcsLogData
import git4idea.commands.Git
import java.nio.file.Path

class VcsProjectLog(private val project: Project) {
  val dataManager: VcsLogData?
    get() = project.basePath?.let { Path.of(it) }?.takeIf { Git.isRepository(it) }?.let { VcsLogData(it) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = VcsProjectLog(project)

    /** The log reads the repository on demand, so it is ready at once. */
    @JvmStatic
    suspend fun waitWhenLogIsReady(project: Project) {}
  }
}
