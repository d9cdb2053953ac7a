// Stand-in for the IDE's com.android.tools.idea.projectsystem.AndroidProjectSystemProvider: the extension point
// com.android.project.projectsystem; the first provider applicable to a project gives its project system.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface AndroidProjectSystemProvider {
  val id: String

  fun isApplicable(project: Project): Boolean

  fun projectSystemFactory(project: Project): AndroidProjectSystem

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<AndroidProjectSystemProvider> = ExtensionPointName.create("com.android.project.projectsystem")
  }
}
