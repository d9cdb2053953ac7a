package org.melrator.core.dependencies.graph

import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.VersionConstraint

/**
 * One module in the graph being built. Equality is identity: the builder keeps nodes in hash sets
 * while it changes them.
 */
class DependencyNode(
  val coordinate: MavenCoordinate,
  val requestedVersions: MutableSet<String>,
  val dependencies: MutableList<DependencyNode>,
  val versionConstraints: MutableList<VersionConstraint>,
  val exclusions: MutableSet<MavenCoordinate> = mutableSetOf(),
) {
  /** Constraints from BOMs and metadata: they steer the version but do not pull the module in. */
  val dependencyConstraints = mutableListOf<VersionConstraint>()
  val requestedCapabilities = mutableSetOf<GradleModuleMetadataParser.Capability>()
  val capabilities = mutableSetOf<GradleModuleMetadataParser.Capability>()
  /** Versions listed by the repository, for ranges. */
  val availableVersions = mutableListOf<String>()
  var requestedAttributes: Map<String, String> = emptyMap()
  var isPlatform = false
  var forceInclude = false
  var isConstraintOnly = false
  var resolvedVersion: String? = null
  var repository: MavenRepository? = null
  var type: ArtifactType = ArtifactType.entries.firstOrNull { it.extension == coordinate.extension } ?: ArtifactType.JAR
  /** Set when the module's metadata points at another module (Gradle's available-at). */
  var redirection = false
  val isRedirection: Boolean get() = redirection
  var redirectionFrom: MavenCoordinate? = null
  /** The coordinate of the file to download; differs from [coordinate] when a variant names a classifier. */
  var resolvedCoordinate: MavenCoordinate = coordinate

  override fun toString() = "$coordinate:${resolvedVersion ?: requestedVersions.joinToString(",")}"
}
