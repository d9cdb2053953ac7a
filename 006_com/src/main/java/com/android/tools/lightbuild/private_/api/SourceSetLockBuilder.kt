/*
 * Builds, for each source set of one module, a sorted list of DependencyRef entries that records
 * how each local module and external library is used at compile time and at runtime. The build
 * method walks the source sets in order. For each one, collect first adds the module's project
 * dependencies, along with the refs those modules already have in their own locks. Then
 * processExternalDependencies adds the declared external coordinates and walks their transitive
 * definitions once for the compile phase and once for the runtime phase. All of these steps write
 * into one map per source set, keyed by module key or dependency id, so repeated entries are
 * merged rather than duplicated.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.RawModuleDependency
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.LumeDependencyResolver.ParsedCoordinate
import org.melrator.core.dependencies.model.MavenCoordinate
import java.io.File

/**
 * Transforms parsed module dependencies into version-locked source set locks.
 *
 * This builder acts as a bridge between the raw YML declarations and the final [ModuleLock] representation.
 * It resolves technical coordinates (group:artifact:version) to external dependency IDs and propagates
 * transitive dependencies of local modules and external libraries.
 *
 * [moduleFile] - the path to the module file being processed (for error reporting).
 * [allDeps] - the map of raw dependencies parsed from the module's configuration YAML.
 * [localModuleLocks] - a registry of previously calculated locks for other modules in the build.
 * [dependenciesById] - the global map of all known library aliases to their canonical [DependencyDef].
 * [resolvedDefsPerSourceSet] - a pre-calculated winner map for flattened source sets (main, test, etc).
 * [reporter] - the diagnostic sink for configuration and resolution errors.
 */
class SourceSetLockBuilder(
    private val moduleFile: File,
    allDeps: Map<SourceSet, List<RawDependency>>,
    private val localModuleLocks: Map<String, ModuleLock>,
    private val dependenciesById: Map<String, DependencyDef>,
    private val resolvedDefsPerSourceSet: Map<String, ResolvedDefs>,
    private val reporter: ProblemReporter,
) {
    private val allDeps: Map<SourceSet, List<RawDependency>>
    private val externalDepsPerSourceSet: Map<SourceSet, List<RawDependency>>
    /**
     * Set at the start of each pass in build, before collect runs. collect reads it instead of its
     * currentSet argument, so transitive ids are normalized against the pool of the source set
     * being locked even when the tested set is the one being collected.
     */
    private lateinit var lockSourceSetName: String

    init {
        this.allDeps = allDeps
        // Computed once at construction, so every source set pass reads the same external
        // dependency lists.
        this.externalDepsPerSourceSet = YamlParser.getExternalDependenciesForSourceSets(allDeps)
    }

    fun build(): Map<String, List<DependencyRef>> {
        val sourceSetLocks = LinkedHashMap<String, List<DependencyRef>>()

        // Only source sets that have an entry in allDeps are visited, so only they can produce a
        // lock.
        for (sourceSet in allDeps.keys) {
            lockSourceSetName = sourceSet.name
            // Keyed by module key for project dependencies and by resolved id for libraries, so a
            // second sighting of the same key merges flags into the existing entry instead of
            // adding a duplicate.
            val dependenciesList = LinkedHashMap<String, DependencyRef>()
            // Shared by both collect calls of this pass, so collecting the same source set name a
            // second time within one pass returns at once.
            val visitedSourceSets = LinkedHashSet<String>()

            // 1. Process local module dependencies
            collect(sourceSet, false, false, dependenciesList, visitedSourceSets)

            // 1.1 Merge in local module dependencies from the tested source set if applicable (e.g. test -> main)
            // This handles implicit propagation of 'project()' deps from main to test.
            if (sourceSet.forTest) {
                // The tested set is looked up by name; if no source set has that name, only the
                // test set's own module dependencies are collected.
                val testedSourceSet = allDeps.keys.find { it.name == sourceSet.testedSourceSetName }
                if (testedSourceSet != null) {
                    collect(testedSourceSet, false, false, dependenciesList, visitedSourceSets)
                }
            }

            // 2. Process external dependencies.
            processExternalDependencies(sourceSet, dependenciesList)

            // A source set whose map ends up empty is left out of the result entirely.
            if (dependenciesList.isNotEmpty()) {
                // The sort key comes from the id, or from the module key when there is no id, so
                // project and library entries sort together in one ordering.
                sourceSetLocks[sourceSet.name] = dependenciesList.values.sortedBy { LumePaths.toDependencySortKey(it.id ?: it.module ?: "") }.toList()
            }
        }
        return sourceSetLocks
    }

    /**
     * Adds each project dependency of currentSet, then copies the refs stored in that module's
     * lock into the list. Because it never calls itself, the transitive refs come only from locks
     * already computed in localModuleLocks.
     */
    private fun collect(
        currentSet: SourceSet,
        inheritedRuntimeOnly: Boolean,
        inheritedCompileOnly: Boolean,
        dependenciesList: MutableMap<String, DependencyRef>,
        visitedSourceSets: MutableSet<String>,
    ) {
        if (!visitedSourceSets.add(currentSet.name)) {
            return
        }

        // The set is marked visited before this lookup, so a source set with no dependencies still
        // counts as visited.
        val currentSetDeps = allDeps[currentSet] ?: return
        val moduleDeps = currentSetDeps.filterIsInstance<RawModuleDependency>()

        for (dep in moduleDeps) {
            val id = dep.getId()
            // Raw module dependencies whose id yields no module reference are skipped.
            val targetModuleName = LumePaths.extractModuleReference(id) ?: continue

            // The inherited flags clear the matching scope. For example, with inheritedRuntimeOnly
            // set, a compile=true dependency still gets compile false and exported false, while
            // its runtime flag is kept.
            val finalCompileForThisDep = if (inheritedRuntimeOnly) false else dep.getCompile()
            val finalRuntimeForThisDep = if (inheritedCompileOnly) false else dep.getRuntime()
            val finalExportedForThisDep =
                if (inheritedRuntimeOnly || inheritedCompileOnly) false else dep.getExported()

            val targetModuleKey = LumePaths.formatModuleRefKey(id, targetModuleName)
            val existingInDepsList = dependenciesList[targetModuleKey]
            if (existingInDepsList == null) {
                dependenciesList[targetModuleKey] =
                    DependencyRef(
                        module = targetModuleKey,
                        compileFlag = LockCompileFlag.from(finalCompileForThisDep, finalExportedForThisDep),
                        runtimeFlag = LockRuntimeFlag.from(finalRuntimeForThisDep),
                    )
            } else {
                // A module reached twice, for example from test and then from main, keeps one
                // entry, and the old and new flags are combined through merge.
                dependenciesList[targetModuleKey] =
                    existingInDepsList.copy(
                        compileFlag =
                            existingInDepsList.compileFlag.merge(
                                LockCompileFlag.from(finalCompileForThisDep, finalExportedForThisDep),
                            ),
                        runtimeFlag =
                            existingInDepsList.runtimeFlag.merge(
                                LockRuntimeFlag.from(finalRuntimeForThisDep),
                            ),
                    )
            }

            // The lock is looked up by bare module name. If that module has no lock yet, only the
            // direct reference is recorded and none of its dependencies are added.
            val targetLocalModuleLock = localModuleLocks[targetModuleName]
            if (targetLocalModuleLock != null) {
                // A testFixtures(...) reference reads the target's "testFixtures" lock. Otherwise
                // the tested set's name is used if there is one, else the current set's own name.
                // For example, a test set whose tested set is "main" reads the target's "main"
                // lock.
                val isTf = id.startsWith("testFixtures(")
                val upstreamSourceSetName =
                    if (isTf) "testFixtures" else (currentSet.testedSourceSetName ?: currentSet.name)

                val transitiveRefs = targetLocalModuleLock.sourceSets[upstreamSourceSetName]
                if (transitiveRefs != null) {
                    // 1. Calculate Intersection Scopes (The "Weakest Link") for the subtree
                    val effectiveRuntimeOnly = inheritedRuntimeOnly || !dep.getCompile()
                    val effectiveCompileOnly = inheritedCompileOnly || !dep.getRuntime()

                    for (transDep in transitiveRefs) {
                        // 2. Physical Scope Join: Local Declaration scope INTERSECT Upstream Physical scope
                        val finalTransCompile =
                            if (effectiveRuntimeOnly) false else (transDep.compileFlag == LockCompileFlag.PUBLIC)
                        // Likewise, runtime passes through only when the upstream runtime flag is
                        // PUBLIC.
                        val finalTransRuntime =
                            if (effectiveCompileOnly) false else (transDep.runtimeFlag == LockRuntimeFlag.PUBLIC)

                        // 3. Declaration Scope: Compute inheritance based on how the middleman was
                        //    declared.
                        val finalTransExported =
                            if (effectiveRuntimeOnly || effectiveCompileOnly) {
                                false
                            } else if (dep.getExported()) {
                                (transDep.compileFlag == LockCompileFlag.PUBLIC)
                            } else {
                                false
                            }

                        // Refs that end up with neither compile nor runtime are dropped instead of
                        // being stored as empty entries.
                        if (finalTransCompile || finalTransRuntime) {
                            // Normalize transitive ID to a canonical external ID if it matches a known
                            // definition.
                            var canonicalId: String? = transDep.id
                            transDep.id?.let { tid ->
                                val coord = MavenCoordinate.parse(tid)
                                // The pool is chosen from the phases that survived: compile only
                                // uses compileDefs, runtime only uses runtimeDefs, and both use
                                // allDefs. All of them come from the locked source set, not from
                                // currentSet.
                                val sourceSetPool =
                                    when {
                                        // finalTransCompile indicates this will be used as a build-time
                                        // dependency in the consumer.
                                        finalTransCompile && !finalTransRuntime ->
                                            resolvedDefsPerSourceSet[lockSourceSetName]?.compileDefs
                                        // runtimeOnly indicates this will be used as a runtime-only
                                        // dependency in the consumer.
                                        !finalTransCompile && finalTransRuntime ->
                                            resolvedDefsPerSourceSet[lockSourceSetName]?.runtimeDefs
                                        // If both compile and runtime are on, we use all defs for best
                                        // availability matching.
                                        else -> resolvedDefsPerSourceSet[lockSourceSetName]?.allDefs
                                    }
                                // If the locked set has no resolved pool, or the coordinate is not
                                // in it, the global definitions are searched. If nothing matches,
                                // the upstream id is kept unchanged.
                                val match =
                                    sourceSetPool?.let {
                                        findByCoordinate(it, coord)
                                    }?.def ?: findByCoordinate(dependenciesById.values, coord)

                                if (match != null) {
                                    canonicalId = match.id
                                }
                            }

                            // The canonical id is preferred as the key and the module key is the
                            // fallback. A ref with neither is skipped.
                            val transIdToUse = canonicalId ?: transDep.module ?: continue
                            val existingTransDep = dependenciesList[transIdToUse]
                            val newCompileFlag = LockCompileFlag.from(finalTransCompile, finalTransExported)
                            val newRuntimeFlag = LockRuntimeFlag.from(finalTransRuntime)
                            if (existingTransDep == null) {
                                // A new entry keeps the upstream module key alongside the
                                // canonical id.
                                dependenciesList[transIdToUse] =
                                    DependencyRef(
                                        id = canonicalId,
                                        module = transDep.module,
                                        compileFlag = newCompileFlag,
                                        runtimeFlag = newRuntimeFlag,
                                    )
                            } else {
                                dependenciesList[transIdToUse] =
                                    existingTransDep.copy(
                                        compileFlag = existingTransDep.compileFlag.merge(newCompileFlag),
                                        runtimeFlag = existingTransDep.runtimeFlag.merge(newRuntimeFlag),
                                    )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the declared external dependencies for one source set, first for the compile phase and
     * then for the runtime phase, writing into the same map as collect.
     */
    private fun processExternalDependencies(
        sourceSet: SourceSet,
        dependenciesList: MutableMap<String, DependencyRef>,
    ) {
        val sourceSetResolved = resolvedDefsPerSourceSet[sourceSet.name]
        // When this source set has no resolved definitions, every known definition is wrapped as a
        // ResolvedDependency, so winner lookups still have a list to search.
        val compileResolved =
            sourceSetResolved?.compileDefs
                ?: dependenciesById.values.map {
                    ResolvedDependency(
                        def = it
                    )
                }
        // The definitions are indexed by id for direct lookups. If two entries share an id,
        // associate keeps the last one.
        val compileDefs: Map<String, DependencyDef> = compileResolved.associate { it.def.id to it.def }

        val runtimeResolved =
            sourceSetResolved?.runtimeDefs
                ?: dependenciesById.values.map {
                    ResolvedDependency(
                        def = it
                    )
                }
        val runtimeDefs: Map<String, DependencyDef> = runtimeResolved.associate { it.def.id to it.def }

        val externalRawDeps = externalDepsPerSourceSet[sourceSet] ?: emptyList()

        // Pre-parse coordinates for all dependencies once, reporting invalid strings
        val parsedRawDeps =
            externalRawDeps.mapNotNull { rawDep ->
                try {
                    val parsed = LumeDependencyResolver.parseCoordinate(rawDep.getId())
                    Pair(rawDep, parsed)
                } catch (e: IllegalArgumentException) {
                    reporter.report(
                        "InvalidConfiguration",
                        Severity.ERROR,
                        "Invalid dependency coordinate: ${rawDep.getId()} - ${e.message}",
                        e,
                        ProblemLocation(moduleFile),
                    )
                    null
                }
            }

        // The compile pass runs first and the runtime pass second. Each pass touches only its own
        // flag, so a library declared for both scopes ends up as one entry carrying both flags.
        processPhaseDependencies(
            parsedExternalRawDeps = parsedRawDeps,
            dependenciesList = dependenciesList,
            phase = DependencyPhase.COMPILE,
            defsList = compileResolved,
            defsMap = compileDefs,
        )
        processPhaseDependencies(
            parsedExternalRawDeps = parsedRawDeps,
            dependenciesList = dependenciesList,
            phase = DependencyPhase.RUNTIME,
            defsList = runtimeResolved,
            defsMap = runtimeDefs,
        )
    }

    /**
     * Selects which of the two flags processPhaseDependencies sets and merges. The other flag
     * stays OFF for new entries and is left unchanged for existing ones.
     */
    enum class DependencyPhase {
        COMPILE,
        RUNTIME,
    }

    /**
     * Resolves each raw dependency that is relevant to the phase to its winning id and records it.
     * It then walks that definition's transitive ids breadth first, adding or widening entries for
     * the same phase.
     */
    private fun processPhaseDependencies(
        parsedExternalRawDeps: List<Pair<RawDependency, ParsedCoordinate>>,
        dependenciesList: MutableMap<String, DependencyRef>,
        phase: DependencyPhase,
        defsList: List<ResolvedDependency>,
        defsMap: Map<String, DependencyDef>,
    ) {
        val isCompilePhase = phase == DependencyPhase.COMPILE
        for ((rawDep, parsed) in parsedExternalRawDeps) {
            // In the compile phase, a dependency declaring neither compile nor runtime is treated
            // as a compile dependency. The runtime phase takes only those that declare runtime.
            val relevantScope =
                if (isCompilePhase) {
                    (rawDep.getCompile() || (!rawDep.getCompile() && !rawDep.getRuntime()))
                } else {
                    rawDep.getRuntime()
                }

            if (!relevantScope) {
                continue
            }

            // Strict Winner Resolution: Find the exact ID that won the conflict for this group/artifact.
            val actualId = findWinnerId(defsList, parsed)
            val existing = dependenciesList[actualId]
            val compileFlag =
                if (isCompilePhase) {
                LockCompileFlag.from(rawDep.getCompile(), rawDep.getExported())
            } else {
                LockCompileFlag.OFF
            }
            val runtimeFlag =
                if (!isCompilePhase) {
                LockRuntimeFlag.from(rawDep.getRuntime())
            } else {
                LockRuntimeFlag.OFF
            }

            if (existing == null) {
                dependenciesList[actualId] =
                    DependencyRef(
                        id = actualId,
                        compileFlag = compileFlag,
                        runtimeFlag = runtimeFlag,
                    )
            } else {
                // An existing entry has only the current phase's flag merged, so the flag set by
                // the other pass is preserved.
                dependenciesList[actualId] =
                    existing.copy(
                        compileFlag = if (isCompilePhase) existing.compileFlag.merge(compileFlag) else existing.compileFlag,
                        runtimeFlag = if (!isCompilePhase) existing.runtimeFlag.merge(runtimeFlag) else existing.runtimeFlag,
                    )
            }

            // Transitive walking needs a definition for the winner id. It is looked up first in
            // this phase's map and then globally; if neither has it, only the direct entry is
            // recorded.
            val rootDef = defsMap[actualId] ?: dependenciesById[actualId]
            if (rootDef != null) {
                // inQueue holds the ids currently waiting in the queue, so an id is never queued
                // twice at the same time.
                val queue = ArrayDeque<String>()
                val inQueue = mutableSetOf<String>()

                // Maps a transitive id to its winning id, first in this phase's list and then
                // globally. The compile-phase transitive gets PRIVATE whenever the root's compile
                // flag is not OFF, so exported status is not passed down. The runtime-phase
                // transitive copies the root's runtime flag.
                fun addTransitive(baseId: String) {
                    // Try to find the winner in the current source set context
                    val transCoord = MavenCoordinate.parse(baseId)
                    val transWinner =
                        findByCoordinate(defsList, transCoord)?.def
                            ?: findByCoordinate(dependenciesById.values, transCoord)
                    val transIdToUse = transWinner?.id ?: baseId

                    val transCompile =
                        if (isCompilePhase) {
                        if (compileFlag != LockCompileFlag.OFF) LockCompileFlag.PRIVATE else LockCompileFlag.OFF
                    } else {
                        LockCompileFlag.OFF
                    }
                    val transRuntime = if (!isCompilePhase) runtimeFlag else LockRuntimeFlag.OFF

                    val existingTrans = dependenciesList[transIdToUse]
                    if (existingTrans == null) {
                        dependenciesList[transIdToUse] =
                            DependencyRef(
                                id = transIdToUse,
                                compileFlag = transCompile,
                                runtimeFlag = transRuntime,
                            )
                        // Only newly added entries are queued here, so their own transitive
                        // dependencies get visited.
                        if (inQueue.add(transIdToUse)) {
                            queue.add(transIdToUse)
                        }
                    } else {
                        val nextCompile =
                            if (isCompilePhase) existingTrans.compileFlag.merge(transCompile) else existingTrans.compileFlag
                        val nextRuntime =
                            if (!isCompilePhase) existingTrans.runtimeFlag.merge(transRuntime) else existingTrans.runtimeFlag

                        // An existing entry is revisited only when merging changed one of its
                        // flags. This stops cycles and shared subtrees from being walked again
                        // with nothing new to add.
                        if (nextCompile != existingTrans.compileFlag || nextRuntime != existingTrans.runtimeFlag) {
                            dependenciesList[transIdToUse] =
                                existingTrans.copy(
                                    compileFlag = nextCompile,
                                    runtimeFlag = nextRuntime,
                                )
                            if (inQueue.add(transIdToUse)) {
                                queue.add(transIdToUse)
                            }
                        }
                    }
                }

                for (transId in rootDef.transitiveDependencies) {
                    addTransitive(transId)
                }

                while (queue.isNotEmpty()) {
                    val baseId = queue.removeFirst()
                    // The id is removed from inQueue when it is dequeued, so a later flag change
                    // can queue it again.
                    inQueue.remove(baseId)

                    // The queued baseId is already canonical, so it is looked up directly by ID.
                    val def = defsMap[baseId] ?: dependenciesById[baseId] ?: continue

                    for (transId in def.transitiveDependencies) {
                        addTransitive(transId)
                    }
                }
            }
        }
    }

    /**
     * Asks the resolution strategy for the winning id that matches this group, artifact and
     * classifier. If there is no winner, it builds group:artifact:version with the classifier
     * appended when present and "unknown" in place of an empty version. For example, group a,
     * artifact b, an empty version and classifier c give "a:b:unknown:c".
     */
    private fun findWinnerId(
        defsList: List<ResolvedDependency>,
        parsed: ParsedCoordinate,
    ): String {
        return DependencyResolutionStrategy.findMatchingArtifactWinnerResolved(
            defsList,
            parsed.groupId,
            parsed.artifactId,
            parsed.classifier,
        )
            ?: "${parsed.groupId}:${parsed.artifactId}:${parsed.version.ifEmpty { "unknown" }}${parsed.classifier?.let { ":$it" } ?: ""}"
    }
}
