// Stand-in for the IDE's sync of a Gradle project when it opens: a folder with a settings.gradle(.kts) is synced.
package com.android.tools.idea.gradle.project.sync

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.io.File

class GradleSyncOnOpenActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val base = project.basePath?.let(::File) ?: return
    if (GradleProjectFiles(base).settingsFile != null) GradleSyncInvoker.getInstance().requestProjectSync(project)
  }
}
