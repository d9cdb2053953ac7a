package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.DepKind
import com.android.tools.asfp.soong.graph.ModuleKind
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.parallelMap
import com.android.tools.asfp.soong.render.RenderPlan
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

internal class PerModuleProjectMapper(
    private val graph: SoongModuleGraph,
    private val selection: ProjectSelection,
    private val packages: PackageReader,
    private val lister: SourceFileLister?,
    private val lightR: Boolean,
    private val libraries: LinkedHashMap<String, IdeLibrarySpec>,
    private val queries: SoongGraphQueries,
) {

    fun map(checkCanceled: () -> Unit): PerModuleProjectModel {
        // Walk the graph breadth-first from the roots: each level is mapped in parallel, and the
        // modules its entries point at that are not mapped yet form the next level.
        val entriesByModule = LinkedHashMap<SoongModuleId, List<Entry>>()
        val reachedLibraries = ArrayList<Set<LibraryKey>>()
        // Ids with no module in the graph are dropped here and at each later level.
        val wavefront = roots().mapNotNull(graph::module).toMutableList()
        while (wavefront.isNotEmpty()) {
            checkCanceled()
            val semantics = wavefront.parallelMap(8) { mapModule(it) }
            // Results are paired with the wavefront by position. Storing them before the next
            // level is built keeps this level's modules from being queued again.
            wavefront.zip(semantics).forEach { (m, mapped) ->
                entriesByModule[m.id] = mapped.first
                reachedLibraries.add(mapped.second)
            }
            // A LinkedHashSet collapses a module reached from several entries into one, in
            // first-seen order.
            val nextWavefront = LinkedHashSet<SoongModuleId>()
            for (entries in semantics) {
                for (entry in entries.first) {
                    // Entries without a module, and modules already mapped at an earlier level,
                    // are not walked again.
                    val dep = entry.module?.takeIf { it !in entriesByModule }
                    if (dep != null) nextWavefront += dep
                }
            }
            wavefront.clear()
            wavefront += nextWavefront.mapNotNull(graph::module)
        }

        // Libraries are registered sequentially after the walk, in discovery order.
        for (key in reachedLibraries.flatten()) library(key)

        val selected = entriesByModule.keys.map { graph.modules.getValue(it) }
        val effectiveDeps = selected
            .associate { it.id to dependencies(it, entriesByModule.getValue(it.id)) }

        checkCanceled()
        val partition = SharedSourcePartition(
            graph,
            selected,
            ::splitSources,
            productionRooted(entriesByModule),
        ) { exportedClosure(it, effectiveDeps) }.compute()

        val rawSpecs = LinkedHashMap<String, IdeModuleSpec>()
        val representative = HashMap<String, SoongModuleId>() // thin/shared -> source-member id
        val sharedHeld = HashMap<SoongModuleId, MutableList<String>>() // member -> names of its shared atoms
        for (atom in partition.sharedAtoms) for (member in atom.members) sharedHeld.getOrPut(member) { ArrayList() } += atom.name
        for (module in selected) {
            val id = module.id
            val thin = partition.thin[id]
            if (thin != null) representative[id.value] = thin.target
            // A thin module depends on its target; any other module on the shared atoms holding it.
            val dependencies: List<IdeDependency> = if (thin != null) listOf(IdeDependency.Module(thin.target.value, thin.exported, false)) else
                (sharedHeld[id]?.map { shared -> IdeDependency.Module(shared, true, false) } ?: emptyList())
            rawSpecs[id.value] = IdeModuleSpec(
                name = id.value,
                kind = if (thin != null) IdeModuleKind.THIN else IdeModuleKind.SOONG,
                soongModule = id,
                holders = emptyList(),
                sources = partition.privateSources.getValue(id),
                forHost = isForHost(module),
                testRooted = false,
                dependencies = dependencies.mergeFront(effectiveDeps.getValue(id)),
                path = module.path,
                resourceDirs = module.sources.resourceDirs + module.sources.assetDirs,
            )
        }
        for (atom in partition.sharedAtoms) {
            val rep = atom.representative
            representative[atom.name] = rep
            // A shared atom depends, un-exported, on the representative's other atoms, on the
            // representative's own dependencies, and on the representative itself, which is placed
            // right before the inherited SDK.
            val keyDeps = effectiveDeps.getValue(rep).map(::unexported)
            // If there is no inherited SDK, the representative goes last. For example, [A, B,
            // InheritedSdk, C] gives boundary 2, so the result is own + A, B, rep, InheritedSdk,
            // C.
            val sdkBoundary = keyDeps.indexOf(IdeDependency.InheritedSdk).let { if (it < 0) keyDeps.size else it }
            // The representative must hold at least one shared atom, or getValue throws.
            val own = sharedHeld.getValue(rep).filter { it != atom.name }.map { IdeDependency.Module(it, false, false) }
            rawSpecs[atom.name] = IdeModuleSpec(
                name = atom.name,
                kind = IdeModuleKind.SHARED,
                soongModule = null,
                holders = emptyList(),
                sources = atom.sources,
                forHost = rawSpecs.getValue(rep.value).forHost,
                testRooted = false,
                dependencies = emptyList<IdeDependency>().mergeFront(
                    own + keyDeps.subList(0, sdkBoundary) + IdeDependency.Module(rep.value, false, false) + keyDeps.subList(sdkBoundary, keyDeps.size),
                ),
            )
        }

        // Holders are computed after the shared atoms are added, so the atoms get holders too.
        val holders = holders(selected, rawSpecs)
        // Soong module -> the IDE modules holding it.
        val partsOf = HashMap<SoongModuleId, MutableSet<String>>()
        for ((node, modules) in holders) {
            for (module in modules) partsOf.getOrPut(module) { HashSet() } += node
        }
        val testRooted = testRooted(rawSpecs, holders)

        checkCanceled()
        val assigner = SourceRootAssigner(packages, lister)
        val sourceRoots = assigner.assign(
            rawSpecs.mapValues { it.value.sources.files },
            rawSpecs.mapValues { it.value.sources.generatedFiles },
        )

        // Render plans are resolved only for Android modules that are not represented by another one.
        val androidModules = rawSpecs.values.filter {
            // This excludes thin modules, which have a representative, and shared atoms, which
            // have no Soong module.
            representative[it.name] == null && it.soongModule?.let { id -> graph.module(id)?.let(queries::isAndroid) } == true
        }
        val jarCandidatesCache = ConcurrentHashMap<String, List<Path>>()
        val pathCache = ConcurrentHashMap<String, Path>()
        val renderPlans: Map<SoongModuleId, RenderPlan> = when {
            // The empty case skips the parallel map entirely.
            androidModules.isEmpty() -> emptyMap()
            else -> androidModules.parallelMap(8) { renderPlan(it, jarCandidatesCache, pathCache) }.toMap()
        }

        val modules = LinkedHashMap<String, IdeModuleSpec>()
        for ((name, raw) in rawSpecs) {
            val holder = holders[name] ?: emptySet()
            // Compiler settings come from the holders that are not thin, or from all holders when
            // every one of them is thin.
            val driverHolders = holder.filter { it !in partition.thin }.ifEmpty { holder.toList() }
            // When there is no Kotlin, the friends, flags and plugins below are all empty.
            val kotlin = driverHolders.takeIf { raw.hasKotlin(holder) }
            val resolvedPlugins = kotlin?.let { kotlinCompilerPlugins(holder) } ?: emptyList()
            val javaLanguageLevel = driverHolders
                .mapNotNull { id -> graph.module(id)?.let { parseJavaLanguageLevel(it.javacFlags) } }
                .distinct()
                .firstOrNull()
            modules[name] = raw.copy(
                holders = holder.sorted(),
                sourceRoots = sourceRoots[name] ?: emptyList(),
                testRooted = name in testRooted,
                dependencies = raw.dependencies.map { dep -> if (dep is IdeDependency.Module) dep.copy(testRooted = dep.name in testRooted) else dep },
                kotlinFriends = kotlin?.let { kotlinFriends(raw, it, partsOf) } ?: emptyList(),
                kotlinCompilerFlags = kotlin?.let { kotlinCompilerFlags(it) } ?: emptyList(),
                kotlinCompilerPlugins = resolvedPlugins,
                javaLanguageLevel = javaLanguageLevel,
                android = androidModule(raw, representative[name], representative, rawSpecs, resolvedPlugins, renderPlans[raw.soongModule]),
            )
        }
        // Without light R, every registered library is kept as is.
        if (!lightR) return PerModuleProjectModel(modules, libraries.toMap(), selection.includeDirs, selection.excludeDirs)

        // Modules owning their own R classes: non-represented Android modules with a namespace.
        val lightROwners = HashSet<SoongModuleId>()
        for (spec in modules.values) {
            val coordinates = spec.soongModule ?: continue
            val android = spec.android ?: continue
            if (android.representative == null && !android.namespace.isNullOrBlank()) lightROwners += coordinates
        }

        // The R libraries of those owners are dropped unless a module still references them.
        val droppedResLibraries = HashSet<String>()
        // Each owner's R library is dropped from the base dependencies. It is re-added only where
        // a bridge below asks for it.
        for (library in libraries.values) {
            if (library.kind == LibraryKind.R && library.owner in lightROwners) droppedResLibraries += library.name
        }

        val lightModules = modules.mapValues { (_, spec) ->
            val android = spec.android
            if (android == null) {
                // A non-Android module gets the R libraries of the Android static closure of each
                // module it depends on.
                val forHost = spec.forHost
                val forwarded = ArrayList<IdeDependency>()
                for (dependency in spec.dependencies) {
                    val pivot = dependency as? IdeDependency.Module ?: continue
                    // A dependency name that is not a mapped module is treated as a Soong module
                    // id.
                    val director = modules[pivot.name]?.soongModule ?: SoongModuleId(pivot.name)
                    for (forward in queries.androidStaticClosure(director)) {
                        val forwardModule = graph.modules[forward] ?: continue
                        if (forwardModule.outputs.rJars.isNotEmpty()) {
                            val libName = library(LibraryKey(forwardModule.id, LibraryKind.R, forHost))
                            forwarded += IdeDependency.Library(libName, false)
                        }
                    }
                }
                // Forwarded R libraries go first. distinct keeps the first occurrence, so an R
                // library that was already listed moves to the front.
                spec.copy(dependencies = (forwarded.distinct() + spec.dependencies).distinct())
            } else {
                val extraRDeps = ArrayList<IdeDependency>()
                val extraModuleDeps = ArrayList<IdeDependency>()
                // Thin modules and shared atoms resolve the compile scope through their
                // representative.
                val effectiveId = spec.soongModule ?: representative[spec.name]
                val compileScope = effectiveId?.let { graph.module(it) }
                // The host flag comes from the compile-scope module when there is one, and from
                // the spec otherwise.
                val compileScopeForHost = compileScope?.outputs?.isHostOnly ?: spec.forHost
                // Resource dependencies that are not reachable through Android edges are bridged: by a
                // module edge when reachable as Java, otherwise by the owner's R library.
                if (android.representative == null && android.resourceDependencies.isNotEmpty()) {
                    val androidReachable = reachableModules(spec.name, modules, true)
                    // Java reachability is computed only when some resource dependency is missing
                    // from the Android reach.
                    if (android.resourceDependencies.any { it !in androidReachable }) {
                        val javaReachable = reachableModules(spec.name, modules, false)
                        for (resDep in android.resourceDependencies) {
                            // A module never bridges to itself.
                            if (resDep in androidReachable || resDep == spec.name) continue
                            if (resDep in javaReachable) {
                                extraModuleDeps += IdeDependency.Module(resDep, false, resDep in testRooted)
                                continue
                            }
                            val resModuleId = modules[resDep]?.soongModule ?: continue
                            val resMod = graph.module(resModuleId) ?: continue
                            // Only light-R owners get an R library here, since only their
                            // libraries were dropped.
                            if (resMod.id in lightROwners && resMod.outputs.rJars.isNotEmpty()) {
                                val libName = library(LibraryKey(resMod.id, LibraryKind.R, compileScopeForHost))
                                extraRDeps += IdeDependency.Library(libName, false)
                            }
                        }
                    }
                }
                // An app owning its R classes also gets the R libraries of the statically linked
                // Android modules that do not own theirs.
                if (compileScope != null && compileScope.kind == ModuleKind.ANDROID_APP && compileScope.id in lightROwners) {
                    for (dep in compileScope.deps) {
                        // SDK, plugin and source-provider edges do not contribute statically
                        // linked resources.
                        if (dep.kind != DepKind.SDK && dep.kind != DepKind.PLUGIN && dep.kind != DepKind.SOURCE_PROVIDER) {
                            for (id in queries.androidStaticClosure(dep.target)) {
                                // Owners are skipped because they generate their own R classes.
                                if (id in lightROwners) continue
                                val linked = graph.modules[id] ?: continue
                                if (linked.outputs.rJars.isNotEmpty()) {
                                    val libName = library(LibraryKey(linked.id, LibraryKind.R, compileScope.outputs.isHostOnly))
                                    extraRDeps += IdeDependency.Library(libName, false)
                                }
                            }
                        }
                    }
                }
                // The owners' R libraries are removed; any that are still needed come back through
                // extraRDeps.
                val base = spec.dependencies.filterNot { it is IdeDependency.Library && it.name in droppedResLibraries }
                // Bridged module edges are merged at the front of the dependency list.
                val withBridges = if (extraModuleDeps.isEmpty()) base else base.mergeFront(extraModuleDeps)
                // R libraries go ahead of everything else, and duplicates keep their first
                // position.
                val combined = if (extraRDeps.isEmpty()) withBridges else (extraRDeps.distinct() + withBridges).distinct()
                spec.copy(dependencies = combined)
            }
        }
        val referencedLibraries = lightModules.values.flatMapTo(HashSet<String>()) { spec ->
            spec.dependencies.mapNotNull { (it as? IdeDependency.Library)?.name }
        }
        // A dropped R library is kept only if some module still lists it; every library that was
        // never dropped stays.
        val keptLibraries = libraries.filterKeys { it in referencedLibraries || it !in droppedResLibraries }
        return PerModuleProjectModel(lightModules, keptLibraries, selection.includeDirs, selection.excludeDirs)
    }
}
