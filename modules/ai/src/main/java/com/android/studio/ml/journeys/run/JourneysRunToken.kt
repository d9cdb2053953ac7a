package com.android.studio.ml.journeys.run

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

/** A project system's way of running journeys: it tells its journey run configurations apart. */
interface JourneysRunToken<P : AndroidProjectSystem> {
  fun isApplicable(projectSystem: AndroidProjectSystem): Boolean

  /** Whether [configuration] runs a journey at all. */
  fun isRunConfigurationForJourney(configuration: RunConfiguration): Boolean

  /** Whether [configuration] runs the journey [file] of [module]. */
  fun isRunConfigurationForJourneyFile(configuration: RunConfiguration, file: VirtualFile, module: Module): Boolean

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JourneysRunToken<AndroidProjectSystem>> =
      ExtensionPointName("com.android.tools.idea.journeysRunToken")
  }
}
