package com.android.tools.idea.projectsystem.lightbuild.catalog

/**
 * Result of building a catalog.
 *
 * Contains both the serialized YAML and a mapping from coordinates
 * to their assigned aliases.
 */
data class LightbuildCatalogBuildResult(
  val catalogYaml: String,
  val coordinateToAlias: Map<String, String>,
)
