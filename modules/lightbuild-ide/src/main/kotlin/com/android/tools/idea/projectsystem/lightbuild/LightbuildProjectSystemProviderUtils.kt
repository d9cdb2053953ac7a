/*
 * Tells Lightbuild projects apart by the project file in their base folder; a project without a
 * base path never matches.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.openapi.project.Project
import java.io.File

object LightbuildProjectSystemProviderUtils {
  const val PROJECT_FILE_NAME = "project.lightbuild.yaml"

  /** Whether the project's folder holds `project.lightbuild.yaml`. */
  fun isProjectApplicable(project: Project): Boolean = project.basePath?.let { File(it, PROJECT_FILE_NAME).isFile } == true
}
