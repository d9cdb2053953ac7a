/*
 * Registers Lightbuild as a project system that applies only when its feature flag is on and the
 * project folder holds the project file, creating a LightbuildProjectSystem for each such project.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.AndroidProjectSystemProvider
import com.intellij.openapi.project.Project

/** Gives a [LightbuildProjectSystem] to projects whose folder holds `project.lightbuild.yaml`, while Lightbuild support is on. */
class LightbuildProjectSystemProvider : AndroidProjectSystemProvider {
  override val id: String = ID

  override fun isApplicable(project: Project): Boolean =
    StudioFlags.LIGHTBUILD_ENABLE.get() && LightbuildProjectSystemProviderUtils.isProjectApplicable(project)

  override fun projectSystemFactory(project: Project) = LightbuildProjectSystem(project)

  companion object {
    const val ID = "com.android.tools.idea.projectsystem.lightbuild"
  }
}
