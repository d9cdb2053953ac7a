// Stand-in for the IntelliJ Platform's com.intellij.ide.impl.OpenProjectTask: how to open a project; [beforeOpen]
// runs on the new project before its startup activities.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

data class OpenProjectTask(
  val forceOpenInNewFrame: Boolean = false,
  val projectToClose: Project? = null,
  val beforeOpen: ((Project) -> Unit)? = null,
)
