// Stand-in for the IDE's CommonAndroidUtil: whether a project is an Android project (one whose folder a Gradle
// settings file or an Android project system claims).
package com.android.tools.idea.util

import com.android.tools.idea.gradle.project.sync.GradleProjectFiles
import com.android.tools.idea.projectsystem.AndroidProjectSystemProvider
import com.intellij.openapi.project.Project
import java.io.File

class CommonAndroidUtil private constructor() {
  fun isAndroidProject(project: Project): Boolean =
    project.basePath?.let { GradleProjectFiles(File(it)).settingsFile } != null ||
      AndroidProjectSystemProvider.EP_NAME.extensionList.any { it.isApplicable(project) }

  companion object {
    private val instance = CommonAndroidUtil()

    @JvmStatic fun getInstance(): CommonAndroidUtil = instance
  }
}
