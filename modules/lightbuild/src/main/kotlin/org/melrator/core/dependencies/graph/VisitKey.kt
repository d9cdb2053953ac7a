package org.melrator.core.dependencies.graph

import org.melrator.core.dependencies.model.MavenCoordinate

/** One fetch of a module's metadata: the same module and version with other exclusions or attributes is another visit. */
data class VisitKey(
  val coordinate: MavenCoordinate,
  val version: String,
  val exclusions: Set<MavenCoordinate>,
  val requestedAttributes: Map<String, String>,
)
