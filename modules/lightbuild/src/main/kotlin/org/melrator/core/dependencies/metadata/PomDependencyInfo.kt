package org.melrator.core.dependencies.metadata

import org.melrator.core.dependencies.model.MavenCoordinate

/** A dependency or dependencyManagement entry of a POM, with properties already substituted. */
data class PomDependencyEntry(
  val groupId: String,
  val artifactId: String,
  val version: String = "",
  val type: String = "jar",
  val classifier: String? = null,
  val scope: String? = null,
  val optional: Boolean = false,
  val exclusions: List<MavenCoordinate> = emptyList(),
)

/** What a POM says about its module. */
data class PomDependencyInfo(
  val packaging: String = "jar",
  val dependencies: List<PomDependencyEntry> = emptyList(),
  val dependencyManagement: List<PomDependencyEntry> = emptyList(),
  val properties: Map<String, String> = emptyMap(),
  val parentCoordinate: MavenCoordinate? = null,
  val parentVersion: String? = null,
)
