package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project

/** Adds a feature plugin's parts to an exported Gradle build script. */
interface FeaturePluginGradleExporter {
  fun maybeAddGradlePlugins(project: Project, sb: StringBuilder)

  fun maybeAddGradlePluginsRootProject(project: Project, allProjects: Set<Project>, sb: StringBuilder)

  fun maybeAddGradleExtension(project: Project, sb: StringBuilder)
}
