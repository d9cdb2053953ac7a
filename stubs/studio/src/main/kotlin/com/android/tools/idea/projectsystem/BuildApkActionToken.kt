// Stand-in for the IDE's com.android.tools.idea.projectsystem.BuildApkActionToken: a project system's Build APK
// (extension point com.android.tools.idea.projectsystem.buildApkActionToken).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface BuildApkActionToken<P : AndroidProjectSystem> : Token {
  fun isAppModulePresent(project: Project): Boolean

  fun buildApk(project: Project)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BuildApkActionToken<AndroidProjectSystem>> =
      ExtensionPointName.create("com.android.tools.idea.projectsystem.buildApkActionToken")
  }
}
