package com.android.tools.lightbuild.private_.api

import org.melrator.core.dependencies.model.MavenCoordinate

internal fun DependencyDef.matchesCoordinate(coord: MavenCoordinate): Boolean {
    // The id is parsed on every call, so findByCoordinate reparses each element it scans.
    val eCoord = MavenCoordinate.parse(id)
    // Version is not compared, so the same artifact at different versions counts as a match.
    return eCoord.groupId == coord.groupId && eCoord.artifactId == coord.artifactId && eCoord.classifier == coord.classifier
}

internal fun Collection<DependencyDef>.findByCoordinate(coord: MavenCoordinate): DependencyDef? = firstOrNull { it.matchesCoordinate(coord) }

/** Find [ResolvedDependency] by exact Maven coordinates (no suffix merge). */
@JvmName("findResolvedByCoordinate")
internal fun Collection<ResolvedDependency>.findByCoordinate(coord: MavenCoordinate): ResolvedDependency? =
    firstOrNull { it.coord.groupId == coord.groupId && it.coord.artifactId == coord.artifactId && it.coord.classifier == coord.classifier }

@JvmName("findDefByCoordinateIn")
internal fun findByCoordinate(defs: Collection<DependencyDef>, coord: MavenCoordinate): DependencyDef? = defs.findByCoordinate(coord)

@JvmName("findResolvedByCoordinateIn")
internal fun findByCoordinate(defs: Collection<ResolvedDependency>, coord: MavenCoordinate): ResolvedDependency? = defs.findByCoordinate(coord)
