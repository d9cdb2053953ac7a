// Stand-in for the IntelliJ Platform's com.intellij.ide.trustedProjects.TrustedProjects: whether the user trusts a
// project's own tools to run. This host opens only the folder it is started on, which counts as trusted.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.project.Project

object TrustedProjects {
  @JvmStatic
  fun isProjectTrusted(project: Project): Boolean = !project.isDisposed
}
