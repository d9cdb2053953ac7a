// Stand-in for the IntelliJ Platform's com.intellij.openapi.startup.ProjectActivity.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Runs once a project is open (`<postStartupActivity implementation=".."/>`), as a coroutine. */
interface ProjectActivity {
  suspend fun execute(project: Project)
}
