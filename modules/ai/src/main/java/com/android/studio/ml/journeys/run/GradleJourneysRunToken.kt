/*
 * Recognises journey runs in Gradle projects. The token applies only when the project system's
 * provider id is the Gradle one. A configuration counts as a journey run if it is a
 * JourneysRunConfiguration, and it counts as running a given file if its stored path and module
 * name both match exactly.
 */
package com.android.studio.ml.journeys.run

import com.android.studio.ml.journeys.gradle.JourneysRunConfiguration
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ProjectSystemService
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

/** The Gradle project system's journey runs: the [JourneysRunConfiguration]s. */
class GradleJourneysRunToken : JourneysRunToken<AndroidProjectSystem> {
  override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean =
    ProjectSystemService.getInstance(projectSystem.project).state?.providerId == ProjectSystemService.GRADLE_PROJECT_SYSTEM_ID

  override fun isRunConfigurationForJourney(configuration: RunConfiguration): Boolean = configuration is JourneysRunConfiguration

  /**
   * Compares the path as stored by setJourney, so a configuration stored with a different form of
   * the same path does not match.
   */
  override fun isRunConfigurationForJourneyFile(configuration: RunConfiguration, file: VirtualFile, module: Module): Boolean =
    configuration is JourneysRunConfiguration && configuration.journeyFilePath == file.path && configuration.moduleName == module.name
}
