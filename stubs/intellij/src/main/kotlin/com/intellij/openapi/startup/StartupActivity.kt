// Stand-in for the IntelliJ Platform's com.intellij.openapi.startup.StartupActivity.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Runs once a project is open (`<postStartupActivity implementation=".."/>`). */
fun interface StartupActivity {
  fun runActivity(project: Project)
}
