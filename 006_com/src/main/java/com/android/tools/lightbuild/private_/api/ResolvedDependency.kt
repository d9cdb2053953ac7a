package com.android.tools.lightbuild.private_.api

import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * A [DependencyDef] paired with eagerly-parsed coordinate and version.
 */
public data class ResolvedDependency(
  val def: DependencyDef,
  val coord: MavenCoordinate = MavenCoordinate.parse(def.id),
  val parsedVersion: MavenVersion = MavenVersion(def.resolvedVersion ?: "0"),
) {
  /** Key built from the coordinate's group, artifact and classifier. */
  val artifactKey: ArtifactKey
    get() = ArtifactKey(coord.groupId, coord.artifactId, coord.classifier)
}
