package com.android.tools.lightbuild.private_.api

/** Default merge strategy: when two deps collide by artifact coordinates, the higher parsed version wins; ties break on longer ID. */
internal class HighestVersionMergeStrategy : DependencyResolutionStrategy {
    override fun shouldReplace(existingWinner: ResolvedDependency, dep: ResolvedDependency): Boolean {
        // Version decides first. Id length only breaks ties, and equal length keeps the existing
        // winner.
        if (dep.parsedVersion != existingWinner.parsedVersion) {
            return dep.parsedVersion > existingWinner.parsedVersion
        }
        return dep.def.id.length > existingWinner.def.id.length
    }

    /**
     * Both defs are wrapped in new ResolvedDependency objects on each call; callers that already
     * hold resolved values can use the other overload.
     */
    override fun shouldReplace(existingWinner: DependencyDef, dep: DependencyDef): Boolean = shouldReplace(ResolvedDependency(existingWinner), ResolvedDependency(dep))
}
