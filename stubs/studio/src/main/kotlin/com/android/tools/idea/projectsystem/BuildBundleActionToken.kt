// Stand-in for the IDE's com.android.tools.idea.projectsystem.BuildBundleActionToken: a project system's Build
// Bundle(s) and Build Signed Bundle (extension point com.android.tools.idea.projectsystem.buildBundleActionToken).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface BuildBundleActionToken<P : AndroidProjectSystem> : Token {
  fun isAppModulePresent(project: Project): Boolean

  fun buildBundle(project: Project)

  fun buildSignedBundle(project: Project)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BuildBundleActionToken<AndroidProjectSystem>> =
      ExtensionPointName.create("com.android.tools.idea.projectsystem.buildBundleActionToken")
  }
}
