/*
 * For each referenced local module, reads its resolved.deps lockfile through a shared cache and
 * records it in localModuleLocks. It then folds the module's dependencies into the caller's maps
 * using the injected merge strategy: per source set into compile and runtime lists keyed by
 * artifact key, then all of them into the by-id map.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File

/**
 * Merges upstream (module-to-module) dependencies into the current resolution context.
 */
internal class LockfileMerger(
  private val context: LockfileUpdater.LockfileUpdateContext,
  private val mergeStrategy: DependencyResolutionStrategy = HighestVersionMergeStrategy(),
) {

  /**
   * Merges upstream module lockfiles into the current resolution maps.
   */
  fun mergeUpstreamLocks(
    localModuleRefs: List<String>,
    sourceSets: Set<SourceSet>,
    dependenciesById: MutableMap<String, DependencyDef>,
    resolvedDefsPerSourceSet: MutableMap<String, ResolvedDefs>,
    localModuleLocks: MutableMap<String, ModuleLock>,
  ) {
    for (moduleName in localModuleRefs) {
      val localDir = File(context.projectDir, LumePaths.toFileSystemPath(moduleName))
      val localLockFile = File(localDir, "resolved.deps")

      // A lockfile that fails to parse is cached as null and skipped.
      val localLock = context.lockfileCache.getOrPut(localLockFile) {
        try {
          YamlParser.parseLockfile(localLockFile)
        } catch (_: Exception) {
          null
        }
      }

      if (localLock != null) {
        localModuleLocks[moduleName] = localLock
        val upstreamDefsById = localLock.dependencies.associateBy { it.id }

        for (sourceSet in sourceSets) {
          // A source set with testedSourceSetName reads the upstream entries of that tested set
          // instead of its own name.
          val usNameForUpstream = sourceSet.testedSourceSetName ?: sourceSet.name
          val upstreamSourceSetDeps = localLock.sourceSets[usNameForUpstream] ?: emptyList()
          // A source set not yet in the map starts from an empty ResolvedDefs.
          val current = resolvedDefsPerSourceSet[sourceSet.name] ?: ResolvedDefs()

          val compileMap = current.compileDefs.associateBy { it.artifactKey }.toMutableMap()
          val runtimeMap = current.runtimeDefs.associateBy { it.artifactKey }.toMutableMap()

          // References with a null id, or an id missing from the lock's dependency list, are
          // silently dropped.
          val usedDepDefs = upstreamSourceSetDeps.mapNotNull { ref -> ref.id?.let { upstreamDefsById[it]?.let { d -> ResolvedDependency(d) } } }

          // The same upstream list goes into both maps, so the strategy settles any clash on an
          // artifact key.
          mergeStrategy.mergeAll(compileMap, usedDepDefs)
          mergeStrategy.mergeAll(runtimeMap, usedDepDefs)

          resolvedDefsPerSourceSet[sourceSet.name] = ResolvedDefs(
            compileDefs = compileMap.values.toList(),
            runtimeDefs = runtimeMap.values.toList(),
          )
        }

        // Every upstream dependency is merged here, including ones no requested source set
        // references.
        for (dep in localLock.dependencies) {
          mergeStrategy.mergeIntoDefsMap(dependenciesById, dep)
        }
      }
    }
  }
}
