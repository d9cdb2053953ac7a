package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemService
import com.android.tools.lightbuild.internal.api.LightbuildVersion
import com.intellij.openapi.project.Project

/** The Lightbuild version that the project's last sync reported; null before a sync, or for a version of another form. */
fun getLightbuildVersion(project: Project): LightbuildVersion? {
  val projectSystem = ProjectSystemService.getInstance(project).projectSystem as? LightbuildProjectSystem ?: return null
  val version = projectSystem.syncInfo?.lightbuildInfo?.version ?: return null
  return runCatching { LightbuildVersion.parse(version) }.getOrNull()
}

/** The published version whose schemas [resourceClass]'s resources hold in a folder named by [version]; null if none. */
fun findVersion(resourceClass: Class<*>, version: LightbuildVersion): LightbuildVersion? =
  version.takeIf { resourceClass.getResource("/$it/lightbuild.yaml.schema.json") != null }
