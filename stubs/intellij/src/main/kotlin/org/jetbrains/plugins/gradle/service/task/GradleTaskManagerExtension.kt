// Stand-in for the IntelliJ Gradle plug-in's GradleTaskManagerExtension: may change the settings of each Gradle task
// run before it starts (extension point org.jetbrains.plugins.gradle.taskManager).
package org.jetbrains.plugins.gradle.service.task

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import org.gradle.util.GradleVersion
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

interface GradleTaskManagerExtension {
  fun configureTasks(projectPath: String, id: ExternalSystemTaskId, settings: GradleExecutionSettings, gradleVersion: GradleVersion?) {}

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<GradleTaskManagerExtension>("org.jetbrains.plugins.gradle.taskManager")
  }
}
