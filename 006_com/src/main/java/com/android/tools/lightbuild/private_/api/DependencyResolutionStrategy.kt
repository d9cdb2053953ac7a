package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.util.LumePaths
import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * Strategy for resolving dependency conflicts when two [DependencyDef]s
 * target the same Maven artifact ([MavenCoordinate]) at different versions.
 *
 * Callers iterate their own collections and consult [shouldReplace] for each
 * candidate; the strategy just decides which candidate is the winner. Multiple
 * `DependencyDef`s sharing the same [MavenCoordinate] is possible — e.g. declaring
 * the same artifact twice — and resolution picks one.
 */
internal fun interface DependencyResolutionStrategy {
    /** True if [dep] should replace [existingWinner] for the same [MavenCoordinate]. */
    fun shouldReplace(existingWinner: DependencyDef, dep: DependencyDef): Boolean

    /** Variant that receives pre-parsed versions (parse once, not per check). */
    fun shouldReplace(existingWinner: ResolvedDependency, dep: ResolvedDependency): Boolean =
        shouldReplace(existingWinner.def, dep.def)

    /** Merge [incoming] into [current] using this strategy. */
    fun mergeAll(current: MutableMap<ArtifactKey, ResolvedDependency>, incoming: Collection<ResolvedDependency>) =
        incoming.forEach { dep ->
            val existing = current[dep.artifactKey]
            // The first entry for a key is always stored; a later one replaces it only when
            // shouldReplace says so, otherwise the earlier entry stays.
            if (existing == null || shouldReplace(existing, dep)) {
                current[dep.artifactKey] = dep
            }
        }

    /**
     * Merge [dep] into a mutable map keyed by dependency id, using this strategy
     * to decide whether [dep] replaces an existing entry with the same [coord].
     */
    fun mergeIntoDefsMap(
        map: MutableMap<String, DependencyDef>,
        dep: DependencyDef,
        coord: MavenCoordinate = MavenCoordinate.parse(dep.id),
    ) {
        // Matching is by coordinate rather than by map key, since the map is keyed by id and two
        // ids, such as two versions of one artifact, can share a coordinate. Only the first match
        // is considered.
        val existingWinner = map.values.findByCoordinate(coord)
        when {
            existingWinner == null -> map[dep.id] = dep
            shouldReplace(existingWinner, dep) -> {
                // Removing the old id keeps at most one entry per coordinate; when both ids are
                // equal, the put simply overwrites.
                map.remove(existingWinner.id)
                map[dep.id] = dep
            }
        }
    }

    /**
     * The finder returns null when nothing matches. Artifact ids go through
     * matchesArtifactIdIgnoringPlatformSuffix instead of equality, and at equal versions the
     * longer id wins.
     */
    companion object {
        /**
         * Find the winning library in [defs] that matches the given
         * Maven artifact coordinates (groupId, artifactId, classifier).
         * Uses highest-version-wins for conflict resolution.
         */
        fun findMatchingArtifactWinnerResolved(defs: Collection<ResolvedDependency>, groupId: String, artifactId: String, classifier: String?): String? =
            defs
                .filter { res ->
                    res.coord.groupId == groupId &&
                        LumePaths.matchesArtifactIdIgnoringPlatformSuffix(res.coord.artifactId, artifactId) &&
                        res.coord.classifier == classifier
                }.maxWithOrNull(compareBy<ResolvedDependency> { it.parsedVersion }.thenBy { it.def.id.length })
                ?.def
                ?.id
    }
}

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
