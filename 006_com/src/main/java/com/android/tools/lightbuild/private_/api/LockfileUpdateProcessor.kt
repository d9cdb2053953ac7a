/*
 * Regenerates a module's resolved.deps lockfile from its lightbuild.yaml. process parses the
 * module, optionally validating its schema, and extracts raw dependencies per source set. It
 * resolves each source set's external coordinates through a LumeDependencyResolver, deduplicates
 * the resolved definitions by id, merges locks from referenced local modules and builds
 * per-source-set locks for LockfileStateManager to write. One reporter is shared by every stage,
 * and an error reported at any checkpoint returns ERROR before anything is written.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.util.LumePaths
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.TargetPlatform
import java.io.File

/**
 * Processes resolved.deps lockfiles by resolving dependencies and
 * updating resolved.deps files.
 *
 * @param moduleDir The module directory.
 * @param context The lockfile update context.
 * @param hydrateListener The hydrate listener.
 * @param validateSchema Whether to validate the module schema.
 * @param extractors Additional dependency extractors to use during parsing.
 */
class LockfileUpdateProcessor(
    private val moduleDir: File,
    private val context: LockfileUpdater.LockfileUpdateContext,
    private val hydrateListener: HydrateListener? = null,
    private val validateSchema: Boolean,
    private val extractors: List<DependencyExtractor> = emptyList(),
) {
    private val moduleFile = File(moduleDir, "lightbuild.yaml")
    private val lockfile = File(moduleDir, "resolved.deps")
    /**
     * Uses the listener factory's reporter, invoked with null, when it yields one, and otherwise
     * the context reporter; every later hasErrors check reads this single instance.
     */
    private val reporter: ProblemReporter =
        context.listenerFactory?.invoke(null)
            ?: context.reporter

    fun process(): LockfileUpdater.UpdateResult {
        // A module without a lightbuild.yaml has nothing to lock, so it counts as up to date
        // rather than as an error, and the lockfile is left untouched.
        if (!moduleFile.exists()) return LockfileUpdater.UpdateResult.ALREADY_UP_TO_DATE

        // Both parse paths yield a config and raw map pair or null; null ends the run with ERROR.
        val (modConfig, rawMap) = if (validateSchema) {
            YamlParser.parseAndValidateModule(
                moduleFile,
                reporter,
                context.lightbuildVersion,
                context.versionCatalog
            )
        } else {
            YamlParser.parseModule(moduleFile, reporter)
        } ?: return LockfileUpdater.UpdateResult.ERROR

        // Parsing can report errors and still return a pair, so the reporter is checked
        // separately.
        if (reporter.hasErrors) return LockfileUpdater.UpdateResult.ERROR

        val effectiveCatalog = context.versionCatalog
        // Only IllegalStateException is turned into an InvalidConfiguration problem located at the
        // module file; other exceptions propagate to the caller.
        val allDeps = try {
            YamlParser.extractAllDependencies(rawMap, extractors, effectiveCatalog)
        } catch (e: IllegalStateException) {
            reporter.report(
                "InvalidConfiguration",
                Severity.ERROR,
                e.message ?: "Failed to extract dependencies",
                e,
                ProblemLocation(moduleFile)
            )
            return LockfileUpdater.UpdateResult.ERROR
        }
        // True both when every source set's list is empty and when there are no source sets at
        // all.
        val isNoDependencies = allDeps.values.all { it.isEmpty() }

        if (isNoDependencies) {
            // Writes an empty lockfile without building a resolver, passing true as the final flag
            // that the full path below leaves out.
            return LockfileStateManager.writeAndVerifyLockfile(
                moduleDir,
                lockfile,
                moduleFile,
                emptyMap(),
                emptyList(),
                context,
                reporter,
                true
            )
        }

        val resolver = createDependencyResolver(modConfig, rawMap)

        val externalDepsPerSourceSet = YamlParser.getExternalDependenciesForSourceSets(allDeps)
        val resolvedDefsPerSourceSet = mutableMapOf<String, ResolvedDefs>()
        val allResolvedDefs = mutableListOf<DependencyDef>()

        for ((sourceSet, deps) in externalDepsPerSourceSet) {
            // Resolve only once when compile and runtime coordinates match
            val compileCoords = extractExternalCoords(deps) { it.compile }
            val runtimeCoords = extractExternalCoords(deps) { it.runtime }
            // When a source set's compile and runtime lists match exactly, including their order,
            // resolution runs once and both sides share the result. When they differ, both phases
            // append to allResolvedDefs, so the same id can appear more than once.
            val (compileResolved, runtimeResolved) = if (compileCoords == runtimeCoords) {
                val res = resolvePhase(resolver, allResolvedDefs, compileCoords) ?: return LockfileUpdater.UpdateResult.ERROR
                res to res
            } else {
                val cRes = resolvePhase(resolver, allResolvedDefs, compileCoords) ?: return LockfileUpdater.UpdateResult.ERROR
                val rRes = resolvePhase(resolver, allResolvedDefs, runtimeCoords) ?: return LockfileUpdater.UpdateResult.ERROR
                cRes to rRes
            }
            resolvedDefsPerSourceSet[sourceSet.name] = ResolvedDefs(compileResolved, runtimeResolved)
        }

        // Keep the first definition per id, but prefer one that has a requested version
        val dependenciesById = linkedMapOf<String, DependencyDef>()
        // For example, if entries for one id arrive with requestedVersion null, then "1.2", then
        // null, the "1.2" entry wins. Because the map is linked, the id keeps the position of its
        // first occurrence.
        for (dep in allResolvedDefs) {
            val existing = dependenciesById[dep.id]
            if (existing == null) {
                dependenciesById[dep.id] = dep
                continue
            }
            if (existing.requestedVersion == null && dep.requestedVersion != null) {
                dependenciesById[dep.id] = dep
            }
        }
        // Passed to the merger as an empty mutable map immediately after creation, so any entries
        // the builder sees come from the merger.
        val localModuleLocks = mutableMapOf<String, ModuleLock>()

        // Extract local module references from the raw dependency IDs
        val localModuleRefs =
            allDeps.values.flatten().map { it.id }.distinct().mapNotNull { LumePaths.extractModuleReference(it) }.distinct()

        val merger =
            LockfileMerger(context, HighestVersionMergeStrategy())
        merger.mergeUpstreamLocks(
            localModuleRefs,
            allDeps.keys,
            dependenciesById,
            resolvedDefsPerSourceSet,
            localModuleLocks
        )

        val builder = SourceSetLockBuilder(
            moduleFile,
            allDeps,
            localModuleLocks,
            dependenciesById,
            resolvedDefsPerSourceSet,
            reporter
        )
        val sourceSetLocks = builder.build()

        // Building the source-set locks can report problems, so nothing is written once errors
        // exist.
        if (reporter.hasErrors) return LockfileUpdater.UpdateResult.ERROR

        return LockfileStateManager.writeAndVerifyLockfile(
            moduleDir,
            lockfile,
            moduleFile,
            sourceSetLocks,
            dependenciesById.values.toList(),
            context,
            reporter
        )
    }

    private fun createDependencyResolver(
        modConfig: ModuleConfig,
        rawMap: Map<String, Any?>
    ): LumeDependencyResolver {
        // Only a platform equal to "android", ignoring case, selects ANDROID; a null or any other
        // value means JVM.
        val platform =
            if (modConfig.platform?.lowercase() == "android") TargetPlatform.ANDROID else TargetPlatform.JVM

        val kotlinExt = rawMap["kotlin"] as? Map<*, *>
        val moduleJvmTarget = kotlinExt?.get("jvmTarget")?.toString()
        // The module's kotlin.jvmTarget takes precedence over context.jvmVersion, and "17" is the
        // final fallback; for example, kotlin: {jvmTarget: 11} yields 11 whatever the context
        // says.
        val finalJvmTarget = Project.parseJvmTarget(moduleJvmTarget ?: context.jvmVersion ?: "17")
        val androidExt = rawMap["android"] as? Map<*, *>
        // The keys of android.packaging serve as the active build types; a missing or non-map
        // value gives an empty list.
        val buildTypeFallbacks =
            (androidExt?.get("packaging") as? Map<*, *>)?.keys?.mapNotNull { it?.toString() }
                ?: emptyList()

        // Each call builds a new ResolutionContext from the same captured values.
        val resolutionContextFactory = {
            ResolutionContext(
                targetPlatform = platform,
                jvmTarget = finalJvmTarget,
                kotlinVersion = context.kotlinVersion ?: "2.3.20",
                activeBuildTypes = buildTypeFallbacks
            )
        }

        // A core resolver supplied in the context is reused; otherwise a new one is created from
        // the global repositories and cache directory. Both paths pass force as false.
        return if (context.coreResolver != null) {
            LumeDependencyResolver(
                resolver = context.coreResolver,
                resolutionContextFactory = resolutionContextFactory,
                moduleDir = moduleDir,
                force = false,
                reporter = reporter,
                listenerFactory = context.listenerFactory
            )
        } else {
            LumeDependencyResolver.create(
                context.globalRepos,
                context.cacheDir,
                resolutionContextFactory,
                moduleDir,
                false,
                reporter,
                context.listenerFactory
            )
        }
    }

    /**
     * Resolution failures are reported instead of thrown and produce an empty list, so callers
     * must check the reporter to tell a failure from a genuinely empty result.
     */
    private fun resolveExternalDependencies(
        externalCoords: List<String>,
        resolver: LumeDependencyResolver
    ): List<DependencyDef> {
        if (externalCoords.isEmpty()) return emptyList()
        return try {
            resolver.resolveForLockfile(externalCoords, hydrateListener)
        } catch (e: Exception) {
            reporter.report(
                "DependencyResolutionError",
                Severity.ERROR,
                "Failed to resolve external dependencies in ${moduleDir.name}: ${e.message}",
                e,
                ProblemLocation(moduleFile)
            )
            emptyList()
        }
    }

    private fun extractExternalCoords(deps: List<RawDependency>, predicate: (RawDependency) -> Boolean): List<String> {
        // Keeps the order of first appearance in deps, which matters because process compares
        // compile and runtime lists with ordered equality.
        return deps.filter(predicate).map { it.id }.distinct().filter { LumePaths.isExternalDependency(it) }
    }

    private fun resolvePhase(
        resolver: LumeDependencyResolver,
        allResolvedDefs: MutableList<DependencyDef>,
        coords: List<String>
    ): List<ResolvedDependency>? {
        // Empty coordinates return before the reporter is consulted, so a source set with no
        // external dependencies never fails here.
        if (coords.isEmpty()) return emptyList()
        val resolved = resolveExternalDependencies(coords, resolver)
        // Errors may be recorded either on this processor's reporter or on the resolver's own, so
        // both are checked; null tells process to return ERROR.
        if (reporter.hasErrors || resolver.reporter.hasErrors == true) {
            return null
        }
        // Definitions are recorded only after a successful phase, which keeps a failed resolution
        // out of the shared list.
        allResolvedDefs.addAll(resolved)
        return resolved.map { ResolvedDependency(it) }
    }
}
