/*
 * Builds a RenderPlan for one Soong module by walking its dependency graph. It picks the root's
 * own compiled jars and gathers classpath jar candidates for static deps, libs, AAR imports and
 * optional Compose tooling modules. It merges the android static overlay order to collect resource
 * dirs, resource zips, AARs and packages, and derives compile-time boot classpath entries. It then
 * chooses which modules' sources are compiled together as units and which are only listed as
 * upstream sources. All the work happens in plan, which reads the graph and the SoongGraphQueries
 * traversals and builds only local collections. Private helpers turn a module into ordered jar
 * "stages" (lists of candidate paths) and resolve a module's package name.
 */
package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.graph.ArtifactClassifier
import com.android.tools.asfp.soong.graph.BootClasspath
import com.android.tools.asfp.soong.graph.DepKind
import com.android.tools.asfp.soong.graph.ManifestPackageReader
import com.android.tools.asfp.soong.graph.ModuleKind
import com.android.tools.asfp.soong.graph.NameResolver
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModule
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId

import java.nio.file.Path

/**
 * Resolves a [RenderPlan] for one Soong module.
 *
 * Reads from the [SoongModuleGraph] and the traversals of [SoongGraphQueries]
 * and sorts the resulting paths into the per-role JAR buckets on [RenderPlan].
 */
object SoongRenderResolver {

    /**
     * Resolve [module]'s render plan.
     *
     * Uses the traversals from [queries] rather than re-implementing closures.
     */
    fun plan(
        graph: SoongModuleGraph,
        queries: SoongGraphQueries,
        module: SoongModuleId,
        manifestPackages: (Path) -> String? = ManifestPackageReader::read,
    ): RenderPlan {
        // requireNotNull throws IllegalArgumentException for an id absent from the graph, so
        // callers must pass a module the graph knows. Lookups of every other id below tolerate
        // null instead and skip or keep the id.
        val root = requireNotNull(graph.module(module)) { "Unknown Soong module: ${module.value}" }
        // The host flag comes from the root's own outputs and drives every jar choice below, since
        // rJar, outputsFor, classJar, isAllowedDep and the stage helpers all receive it.
        val forHost = root.outputs.isHostOnly
        val type = queries.projectType(root)
        // Only the APP project type gets APP_COMPILED and every other type falls to LIBRARY; only
        // APP_COMPILED lets the next line look up an R class jar.
        val rMode = if (type == AndroidProjectType.APP) RMode.APP_COMPILED else RMode.LIBRARY
        // rClassJar stays null for libraries, and also for apps whose outputs have no R jar in
        // this host mode.
        val rClassJar = if (rMode == RMode.APP_COMPILED) root.outputs.rJar(forHost)?.path else null

        // ── Root candidates ───────────────────────────────────────────────────────
        val rootStages = candidateStages(root, queries, forHost)
        // The root's own class jars, kept apart from its dependencies' jars. AAR imports and
        // modules with jarjar rules contribute none.
        val rawOwnLocalJars =
            if (root.isAarImport() || root.hasJarjarRules) {
                emptyList()
            } else {
                // Only local implementation jars whose parent directory is a compile stage dir
                // count, e.g. out/x/javac/x.jar is kept while out/x/combined/x.jar is dropped.
                val fromImplList =
                    root.outputs
                        .outputsFor(forHost)
                        .localImplementationJars
                        .filter { isOwnCompileStageDir(it.parent?.fileName?.toString()) }
                if (fromImplList.isNotEmpty()) {
                    fromImplList
                } else {
                    // Fallback when the local list has no match: take the last stage holding such
                    // a jar and filter it the same way. For example, stages [[a/kotlin/x.jar],
                    // [b/javac/y.jar, b/turbine/z.jar]] give [b/javac/y.jar]; if no stage matches,
                    // the result is empty.
                    rootStages
                        .lastOrNull { stage -> stage.any { isOwnCompileStageDir(it.parent?.fileName?.toString()) } }
                        ?.filter { isOwnCompileStageDir(it.parent?.fileName?.toString()) }
                        .orEmpty()
                }
            }
        val rootCandidates =
            JarCandidates(
                module = module.value,
                role = JarRole.ROOT,
                stages = rootStages,
                ownLocalJars = rawOwnLocalJars,
            )

        // Boot classpath modules are dropped. Ids missing from the graph are kept by the `?:
        // true`, while host-only modules are dropped for device roots unless they are CONVERTER
        // kind. Missing ids are later skipped by the candidate loops but still count in closureIds
        // and the BFS ordering.
        val staticClosure =
            queries
                .staticClosure(module)
                .filterNot { BootClasspath.isBoot(it.value) }
                .filter { id -> graph.module(id)?.let { it.isAllowedDep(forHost) } ?: true }
        val libs =
            queries
                .nonBootLibsClosure(module)
                .filterNot { BootClasspath.isBoot(it.value) }
                .filter { id -> graph.module(id)?.let { it.isAllowedDep(forHost) } ?: true }

        // Compose is needed when the root uses it, or when any static closure member has a Compose
        // runtime id prefix or uses Compose itself; libs modules are not checked.
        val needsCompose = queries.usesCompose(root) ||
            staticClosure.any { id ->
                id.value.startsWith(COMPOSE_RUNTIME_PREFIX) ||
                    graph.module(id)?.let { queries.usesCompose(it) } == true
            }

        val closureIds = (listOf(module) + staticClosure + libs).toSet()
        // Tooling modules are added only for Compose projects whose closure does not already
        // contain ui-tooling. When ui-tooling is in the graph, it and its static closure are
        // taken; otherwise the default tooling ids that the graph does contain are taken.
        val toolingModuleIds =
            if (!needsCompose ||
                COMPOSE_UI_TOOLING in closureIds
            ) {
                emptyList()
            } else {
                val fromGraph =
                    if (graph.module(COMPOSE_UI_TOOLING) != null) {
                        buildList {
                            add(COMPOSE_UI_TOOLING)
                            addAll(queries.staticClosure(COMPOSE_UI_TOOLING))
                        }
                    } else {
                        DEFAULT_TOOLING_MODULES.filter { graph.module(it) != null }
                    }
                // Drop what the project already reaches and anything missing from the graph.
                fromGraph.filterNot { it in closureIds || graph.module(it) == null }
                    // Boot libraries are never added as tooling modules.
                    .filterNot { BootClasspath.isBoot(it.value) }
            }

        // ── Collect JAR candidates with uniform stage discipline ──────────────────
        val staticCandidates = mutableListOf<JarCandidates>()
        // Static deps get STATIC role. AAR imports are skipped here because the third loop adds
        // them with AAR role, and classless modules or modules with no stages produce no
        // candidate. Entries are appended in the order static, libs, AAR, tooling.
        for (id in staticClosure) {
            val m = graph.module(id) ?: continue
            if (!m.isAllowedDep(forHost)) continue
            if (m.isAarImport()) continue // Routed to aars[] below
            if (m.isClasslessModule()) continue
            val stages = candidateStages(m, queries, forHost)
            if (stages.isNotEmpty()) {
                staticCandidates +=
                    JarCandidates(
                        module = id.value,
                        role = JarRole.STATIC,
                        stages = stages,
                    )
            }
        }

        // Unlike the static loop, this loop does not skip AAR imports, so an AAR import reached
        // through libs gets LIBS role and carries its imported AARs.
        for (id in libs) {
            val m = graph.module(id) ?: continue
            if (!m.isAllowedDep(forHost)) continue
            if (m.isClasslessModule()) continue
            val stages = candidateStages(m, queries, forHost)
            val classJar = m.outputs.classJar(forHost)
            // Header jars are the class jar first, followed by the local header jars,
            // deduplicated.
            val headerJars =
                (
                    listOfNotNull(classJar?.path) +
                        queries.localHeaderJars(m, forHost).map { it.path }
                ).distinct()
            // A lib is kept if it has any stages, imported AARs or header jars, so a lib with only
            // a header jar still reaches the classpath.
            if (stages.isNotEmpty() || m.outputs.importedAars.isNotEmpty() || headerJars.isNotEmpty()) {
                staticCandidates +=
                    JarCandidates(
                        module = id.value,
                        role = JarRole.LIBS,
                        stages = stages,
                        aars = m.outputs.importedAars,
                        headerJars = headerJars,
                    )
            }
        }

        // AAR imports in the static closure.
        for (id in staticClosure) {
            val m = graph.module(id) ?: continue
            if (!m.isAllowedDep(forHost)) continue
            if (!m.isAarImport()) continue
            val stages = candidateStages(m, queries, forHost)
            // An AAR import with no jar stages is still listed when it has imported AARs, so its
            // AAR files reach the plan.
            if (stages.isNotEmpty() || m.outputs.importedAars.isNotEmpty()) {
                staticCandidates +=
                    JarCandidates(
                        module = id.value,
                        role = JarRole.AAR,
                        stages = stages,
                        aars = m.outputs.importedAars,
                    )
            }
        }

        // Tooling candidates come last, after every project dependency, and only from the tooling
        // ids chosen above.
        for (id in toolingModuleIds) {
            val m = graph.module(id) ?: continue
            if (!m.isAllowedDep(forHost)) continue
            if (m.isClasslessModule()) continue
            val stages = candidateStages(m, queries, forHost)
            if (stages.isNotEmpty() || m.outputs.importedAars.isNotEmpty()) {
                staticCandidates +=
                    JarCandidates(
                        module = id.value,
                        role = JarRole.TOOLING,
                        stages = stages,
                        aars = m.outputs.importedAars,
                    )
            }
        }

        // ── Merged android.static_libs overlay order ──────────────────────────────
        // Resources come from the full static closure, with the root (if present in
        // its own order) kept last.
        val rootOrder = queries.androidStaticOverlayOrder(module)
        // Overlay merge example: with rootOrder [A, B, root] and staticClosure [A, B, C], extra is
        // [C]. The set becomes A and B, then C's own order (say [D, C]), then root last, giving
        // [A, B, D, C, root].
        val rootOrderSet = rootOrder.toSet()
        val extraClosureIds = staticClosure.filterNot { it in rootOrderSet }
        val lowToHighSet = linkedSetOf<SoongModuleId>()
        // With no extra ids, the root's overlay order is used unchanged.
        if (extraClosureIds.isEmpty()) {
            lowToHighSet.addAll(rootOrder)
        } else {
            // The root is moved to the end only when rootOrder already ends with it; otherwise no
            // root id is added.
            val rootInOrder = rootOrder.lastOrNull() == module
            lowToHighSet.addAll(if (rootInOrder) rootOrder.dropLast(1) else rootOrder)
            for (id in extraClosureIds) {
                // An extra id already placed by an earlier order is skipped whole. Since the set
                // is linked, an id repeated by a later order keeps its first position.
                if (id !in lowToHighSet) lowToHighSet.addAll(queries.androidStaticOverlayOrder(id))
            }
            if (rootInOrder) lowToHighSet.add(module)
        }
        val androidClosureIds = lowToHighSet.toList()

        // Resource dirs in low-to-high overlay order; distinct keeps the first occurrence, and
        // framework-res dirs are still included here.
        val resourceDirs =
            androidClosureIds
                .flatMap { graph.module(it)?.sources?.resourceDirs ?: emptyList() }
                .distinct()
        // When more than one module lists the same dir, put overwrites, so the owner recorded is
        // the module latest in overlay order.
        val resourceDirOwnerPaths: Map<Path, String> =
            buildMap {
                for (id in androidClosureIds) {
                    val m = graph.module(id) ?: continue
                    for (d in m.sources.resourceDirs) put(d, id.value)
                }
            }

        // Resource owner ids in overlay order, without `framework-res`.
        val resourceOwnerOrder =
            androidClosureIds
                .filter { it.value != "framework-res" }
                .map { it.value }
                .distinct()
        // `framework-res` is left out of the resource zip sets.
        val filteredAndroidClosureIds = androidClosureIds.filter { it.value != "framework-res" }

        // Unlike resourceDirs and its owner map, resource zips and their owners exclude
        // framework-res.
        val resourceZips =
            filteredAndroidClosureIds
                .flatMap { graph.module(it)?.sources?.resourceZips ?: emptyList() }
                .distinct()

        // Map each resource zip to its owning Soong module.
        val resourceZipOwnerPaths: Map<Path, String> =
            buildMap {
                // As with dirs, a zip listed by several modules ends up owned by the latest module
                // in overlay order.
                for (id in filteredAndroidClosureIds) {
                    val m = graph.module(id) ?: continue
                    for (s in m.sources.resourceZips) put(s, id.value)
                }
            }

        // AAR imports of the tooling modules (reversed) and the overlay closure, dedup.
        val collectedAars =
            (toolingModuleIds.asReversed() + androidClosureIds)
                .flatMap { graph.module(it)?.outputs?.importedAars ?: emptyList() }
                .distinct()

        // Resolve package (manifest fallback)
        val resolvedRoot = resolvePackage(root, graph.buildTop, manifestPackages)

        // Resource packages of tooling, overlay closure and libs modules
        val rPackages =
            (toolingModuleIds.asReversed() + androidClosureIds + libs)
                .mapNotNull { id -> graph.module(id)?.let { resolvePackage(it, graph.buildTop, manifestPackages) } }
                .distinct()

        // ── Compile-time boot classpath entries ───────────────────────────────────
        // Lib, static-lib and sdk deps of the root and its static closure that are boot
        // modules, SDK stubs or system modules, plus their static closures.
        val bootModules = mutableSetOf<SoongModule>()
        // seedBootIds holds only direct boot-like dep targets, while bootModules also gains their
        // static closures; only seeds can become required below.
        val seedBootIds = mutableSetOf<SoongModuleId>()
        val bootishDepTargets = mutableSetOf<SoongModuleId>()
        // Only LIB, STATIC_LIB and SDK edges of the root and its static closure are considered;
        // other edge kinds never seed boot entries.
        for (d in root.deps) {
            if (d.kind == DepKind.LIB || d.kind == DepKind.STATIC_LIB || d.kind == DepKind.SDK) {
                bootishDepTargets += d.target
            }
        }
        for (id in staticClosure) {
            val m = graph.module(id) ?: continue
            for (d in m.deps) {
                if (d.kind == DepKind.LIB || d.kind == DepKind.STATIC_LIB || d.kind == DepKind.SDK) {
                    bootishDepTargets += d.target
                }
            }
        }
        // A target qualifies by a boot classpath name or by SDK_STUB or SYSTEM_MODULES kind. Its
        // closure members are added without that check and without host filtering.
        for (id in bootishDepTargets) {
            val m = graph.module(id) ?: continue
            if (BootClasspath.isBoot(m.id.value) || m.kind in
                setOf(
                    ModuleKind.SDK_STUB,
                    ModuleKind.SYSTEM_MODULES,
                )
            ) {
                seedBootIds += m.id
                bootModules += m
                for (closureId in queries.staticClosure(id)) {
                    graph.module(closureId)?.let(bootModules::add)
                }
            }
        }

        // Boot modules with no stages are dropped. required is true only for seed modules that are
        // not implicit Kotlin libs or core lambda stubs.
        val compileBootModules =
            bootModules.mapNotNull { m ->
                val stages = bootCandidateStages(m, queries, forHost)
                if (stages.isEmpty()) return@mapNotNull null
                val isImplicitStdlib =
                    m.id.value in NameResolver.IMPLICIT_KOTLIN_LIBS ||
                        m.id.value == "core-lambda-stubs" ||
                        m.id.value == "core-lambda-stubs-for-system-modules"
                // Example: "framework" as a direct LIB dep is required, so the framework-module
                // clause of the fallback below is false. Reached only through another module's
                // closure, it is not required and allows the android.jar fallback.
                val required = m.id in seedBootIds && !isImplicitStdlib
                BootJarCandidates(
                    module = m.id.value,
                    stages = stages,
                    required = required,
                    allowAndroidJarFallback =
                        m.isSynthetic ||
                            NameResolver.isSdkAndroid(m.id.value) ||
                            (
                                ANDROID_SDK_STUB_REGEX.matches(m.id.value) ||
                                    m.id.value == "test_frameworks_core" ||
                                    (
                                        m.id.value in PLATFORM_FRAMEWORK_BOOT_MODULES &&
                                            !required
                                    )
                            ),
                )
            }

        // `sdkJars` from the root module itself only, followed by the first jar of
        // each boot module's first stage.
        val sdkJarPaths = root.outputs.sdkJars
        // Root sdkJars come first, then the first path of each boot module's first stage, which is
        // its class jar when bootCandidateStages found one. The set keeps discovery order, and
        // distinct drops repeats.
        val compileBootClasspath =
            (sdkJarPaths + compileBootModules.mapNotNull { m -> m.stages.firstOrNull()?.firstOrNull() })
                .distinct()

        // R jars come from the whole overlay closure in overlay order, framework-res included, for
        // modules that have one in this host mode.
        val compileRJars =
            androidClosureIds
                .mapNotNull { id -> graph.module(id)?.outputs?.rJar(forHost)?.path }
                .distinct()

        // ── Build RenderSourceUnit list ────────────────────────────────────────────
        // One unit for the root plus up to seven selected same-pod static deps, keeping
        // the total Kotlin/Java file count within 200.
        val eligibleStatic =
            staticClosure.reversed().mapNotNull { id ->
                graph.module(id)?.takeIf { m ->
                    m.isAllowedDep(forHost) &&
                        m.sources.files.isNotEmpty() &&
                        !m.isAarImport() &&
                        !m.isClasslessModule() &&
                        isSamePodOrSibling(root, m)
                }
            }
        // The walk below follows only edges into this map, so ineligible modules never enter the
        // ordering or the dependents map.
        val eligibleById = eligibleStatic.associateBy { it.id }
        val orderedEligibleStatic = mutableListOf<SoongModule>()
        val eligibleDependents = mutableMapOf<SoongModuleId, MutableSet<SoongModuleId>>()
        val visitedEligible = mutableSetOf<SoongModuleId>()

        // Only .kt and .java paths count; generated files and srcjars never count toward the
        // 200-file limit.
        fun compileSourceCount(mod: SoongModule): Int =
            mod.sources.files.count { it.toString().endsWith(".kt") || it.toString().endsWith(".java") }

        // Post-order walk so that a module is listed after the eligible modules it depends on.
        fun visitEligible(mod: SoongModule) {
            // add returns false for an id already seen, which stops repeat visits and recursion
            // around cycles.
            if (!visitedEligible.add(mod.id)) return
            // For each eligible dependency, reached by a direct STATIC_LIB or LIB edge or through
            // the static closure, record this module as one of its dependents before recursing.
            for (dep in mod.deps) {
                if (dep.kind != DepKind.STATIC_LIB && dep.kind != DepKind.LIB) continue
                val dependency = eligibleById[dep.target] ?: continue
                eligibleDependents
                    .getOrPut(dependency.id) { mutableSetOf() }
                    .add(mod.id)
                visitEligible(dependency)
            }
            for (id in queries.staticClosure(mod.id)) {
                val dependency = eligibleById[id] ?: continue
                eligibleDependents
                    .getOrPut(dependency.id) { mutableSetOf() }
                    .add(mod.id)
                visitEligible(dependency)
            }
            // Added only after all its eligible dependencies, so orderedEligibleStatic holds each
            // eligible module once, dependencies first.
            orderedEligibleStatic.add(mod)
        }

        for (module in eligibleStatic) visitEligible(module)

        val selectedStaticIds = mutableSetOf<SoongModuleId>()
        val rootSourceCount = compileSourceCount(root)
        var selectedFiles = rootSourceCount
        // Walking in reverse visits dependents before dependencies. A module is taken only if all
        // its eligible dependents are already taken and the file total stays within 200, up to 7
        // modules.
        for (candidate in orderedEligibleStatic.reversed()) {
            if (selectedStaticIds.size >= 7) break
            val dependents = eligibleDependents[candidate.id].orEmpty()
            // Example: with the root at 150 files, X (30 files, no dependents) is taken for 180. Y
            // (25 files, dependent X) would make 205 and is skipped, and Z, whose dependent is Y,
            // is then skipped too; the loop keeps going for others.
            if (dependents.any { it !in selectedStaticIds }) continue
            val files = compileSourceCount(candidate)
            if (selectedFiles + files <= 200) {
                selectedStaticIds += candidate.id
                selectedFiles += files
            }
        }
        // Filtering the ordered list keeps the selected deps in dependency-first order.
        val staticDeps = orderedEligibleStatic.filter { it.id in selectedStaticIds }

        // The root becomes a unit unless it has no .kt/.java files, no generated files and no
        // srcjars; when included it is last, after its selected deps.
        val renderUnitModules =
            if (rootSourceCount <= 0 && root.sources.generatedFiles.isEmpty() && root.sources.srcJars.isEmpty()) {
                staticDeps
            } else {
                staticDeps + root
            }

        val sourceUnits = renderUnitModules
            .map { m ->
                val sourceFiles =
                    m.sources.files.filter {
                        it
                            .toString()
                            .endsWith(".kt") ||
                            it
                                .toString()
                                .endsWith(".java")
                    }
                // The root unit takes the closure-wide Compose decision, while other units use
                // only their own usesCompose.
                val modUsesCompose =
                    queries.usesCompose(m) ||
                        (m.id == root.id && needsCompose)
                // Friend modules are associates plus STATIC_LIB and LIB targets as id strings,
                // deduplicated, whether or not those targets are units.
                val depIds =
                    (
                        m.associates.map { it.value } +
                            m.deps.filter { it.kind == DepKind.STATIC_LIB || it.kind == DepKind.LIB }
                                .map { it.target.value }
                    ).distinct()
                RenderSourceUnit(
                    module = m.id.value,
                    sources = sourceFiles,
                    generatedSources = m.sources.generatedFiles.map { it.path },
                    srcJars = m.sources.srcJars.map { it.path },
                    kotlincFlags = m.kotlincFlags,
                    javacFlags = m.javacFlags,
                    usesCompose = modUsesCompose,
                    compileRJar = m.outputs.rJar(forHost)?.path,
                    friendModules = depIds,
                    namespace = resolvePackage(m, graph.buildTop, manifestPackages),
                    resourceDirs = m.sources.resourceDirs,
                    resourceZips = m.sources.resourceZips,
                    jarjarRules = m.jarjarRules,
                    kotlinPluginJars = m.kotlinPluginJars,
                    kotlinPluginFallbacks = resolvePluginFallbacks(queries, m),
                )
            }

        // Modules already compiled as units are excluded from the upstream list below.
        val orderedUnitNames = renderUnitModules.map { it.id }.toSet()
        val staticClosureSet = staticClosure.toSet()
        // Static deps in BFS order from the root, followed by the rest of the static closure.
        val orderedTransitiveIds =
            buildList {
                // Breadth-first walk from the root over STATIC_LIB edges that stay inside the
                // static closure. The linked set records discovery order, and the root itself is
                // not added unless an edge leads back to it.
                val visited = linkedSetOf<SoongModuleId>()
                val queue = ArrayDeque(listOf(root.id))
                while (queue.isNotEmpty()) {
                    val id = queue.removeFirst()
                    val mod = graph.module(id) ?: continue
                    for (dep in mod.deps) {
                        if (dep.kind != DepKind.STATIC_LIB) continue
                        if (dep.target !in staticClosureSet) continue
                        if (visited.add(dep.target)) {
                            queue.add(dep.target)
                        }
                    }
                }
                // Static closure members the walk did not reach are appended in closure order;
                // members already present keep their BFS position.
                visited += staticClosure
                addAll(visited)
            }
        val upstreamSources = mutableListOf<RenderUpstreamModule>()
        var upstreamSourceFiles = 0
        // Upstream modules take .kt/.java files up to 2000 in total. A module that would exceed
        // the limit is skipped, but a smaller later one can still fit.
        for (id in orderedTransitiveIds) {
            if (id in orderedUnitNames) continue
            val mod = graph.module(id) ?: continue
            if (!mod.isAllowedDep(forHost) ||
                mod.sources.files.isEmpty() ||
                mod.isAarImport() ||
                mod.isClasslessModule()
            ) {
                continue
            }
            val sourceFiles =
                mod.sources.files.filter {
                    it.toString().endsWith(".kt") || it.toString().endsWith(".java")
                }
            if (sourceFiles.isEmpty()) continue
            if (upstreamSourceFiles + sourceFiles.size <= 2000) {
                upstreamSources += RenderUpstreamModule(mod.id.value, sourceFiles)
                upstreamSourceFiles += sourceFiles.size
            }
        }

        return RenderPlan(
            module = module.value,
            projectType = type,
            namespace = resolvedRoot,
            rMode = rMode,
            root = rootCandidates,
            classpath = staticCandidates,
            resourceDirs = resourceDirs,
            aars = collectedAars,
            resourcePackages = rPackages,
            rClassJar = rClassJar,
            usesCompose = needsCompose,
            sourceUnits = sourceUnits,
            compileBootJars = compileBootClasspath,
            compileBootModules = compileBootModules,
            compileRJars = compileRJars,
            resourceDirOwners = resourceDirOwnerPaths,
            resourceZips = resourceZips,
            resourceZipOwners = resourceZipOwnerPaths,
            resourceOwnerOrder = resourceOwnerOrder,
            upstreamSources = upstreamSources,
        )
    }

    /**
     * Boot stages in order: class jar, local header jars, device-only implementation and local
     * implementation jars, query impl candidates, all class jars, imported jars, then prebuilt
     * stub jars. Each stage is deduplicated, empty stages are removed and repeated stages collapse
     * to the first.
     */
    private fun bootCandidateStages(
        m: SoongModule,
        queries: SoongGraphQueries,
        forHost: Boolean,
    ): List<List<Path>> {
        val stages = mutableListOf<List<Path>>()
        m.outputs.classJar(forHost)?.path?.let { stages += listOf(it) }
        m.outputs.localHeaderJars(forHost).map { it.path }.takeIf { it.isNotEmpty() }?.let { stages += it }
        // Implementation jar lists are only used for device builds; host builds rely on the other
        // stages.
        if (!forHost && m.outputs.implementationJars.isNotEmpty()) {
            stages += m.outputs.implementationJars
        }
        if (!forHost && m.outputs.localImplementationJars.isNotEmpty()) {
            stages += m.outputs.localImplementationJars
        }
        stages += queries.implJarCandidates(m, forHost)
        m.outputs.classJars.values.map { it.path }.takeIf { it.isNotEmpty() }?.let { stages += it }
        m.outputs.importedJars.takeIf { it.isNotEmpty() }?.let { stages += it }
        // Prebuilt stub jars are consulted only for modules with no source files.
        if (m.sources.files.isEmpty()) {
            NameResolver.prebuiltStubJars(m.id.value).takeIf { it.isNotEmpty() }?.let { stages += it }
        }
        return stages.map { it.distinct() }.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * Maps each Kotlin plugin jar to in-tree plugin jars built by the producer that
     * ArtifactClassifier parses from its path. Jars without a producer or without any in-tree jar
     * get no entry, and modules without plugin jars return an empty map.
     */
    private fun resolvePluginFallbacks(
        queries: SoongGraphQueries,
        module: SoongModule,
    ): Map<Path, List<Path>> {
        if (module.kotlinPluginJars.isEmpty()) return emptyMap()
        return buildMap {
            for (jar in module.kotlinPluginJars) {
                val producer = ArtifactClassifier.parse(jar.toString())?.producer ?: continue
                val fromClosure =
                    buildList {
                        addAll(queries.inTreePluginJars(SoongModuleId(producer)))
                        // The check is case-insensitive on the whole path string; for such jars
                        // the in-tree jars of every PLUGIN dep are added after the producer's own.
                        if (jar.toString().lowercase().let { "compose" in it && "embeddable" in it }) {
                            for (dependency in module.deps) {
                                if (dependency.kind != DepKind.PLUGIN) continue
                                addAll(queries.inTreePluginJars(dependency.target))
                            }
                        }
                    }.distinct()
                if (fromClosure.isNotEmpty()) put(jar, fromClosure)
            }
        }
    }

    /**
     * Query impl candidates win, and imported jars form a single stage only when there are none.
     * An empty result means no candidate for callers, unless the module has AARs or header jars.
     */
    private fun candidateStages(
        module: SoongModule,
        queries: SoongGraphQueries,
        forHost: Boolean,
    ): List<List<Path>> {
        val stages = queries.implJarCandidates(module, forHost)
        if (stages.isNotEmpty()) return stages
        if (module.outputs.importedJars.isNotEmpty()) return listOf(module.outputs.importedJars)
        return emptyList()
    }

    private fun resolvePackage(
        module: SoongModule,
        buildTop: Path,
        manifestPackages: (Path) -> String?,
    ): String? {
        // Trims, and treats empty or whitespace-only values as absent, so lookup falls through to
        // the next source. Order: rename package, manifest package, then package_name.
        fun String?.nonBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
        // 1. aapt --rename-manifest-package (used for R generation)
        module.rPackageName.nonBlank()?.let { return it }

        // 2. Manifest fallback
        module.sources.manifest?.let { manifest ->
            val abs = if (manifest.isAbsolute) manifest.normalize() else buildTop.resolve(manifest).normalize()
            // A relative manifest is resolved against buildTop and normalized, e.g.
            // pkg/AndroidManifest.xml with buildTop /src becomes /src/pkg/AndroidManifest.xml.
            manifestPackages(abs).nonBlank()?.let { return it }
            // Try relative path too
            if (abs != manifest) {
                // The path as stored is read only when resolution or normalization changed it, so
                // the same file is not read twice.
                manifestPackages(manifest).nonBlank()?.let { return it }
            }
        }

        // 3. Explicit package_name
        return module.packageName.nonBlank()
    }

    // ── Classification helpers ────────────────────────────────────────────────────

    // True when the dependency sits in the same pod as the root: matching or sibling
    // pod subdirectories, or names that only differ by a pod suffix.
    internal fun isSamePodOrSibling(rootMod: SoongModule, depMod: SoongModule): Boolean {
        // Only the first listed path of each module is compared.
        val rootPaths = rootMod.paths
        val depPaths = depMod.paths
        val podSubdirNames = setOf("preview", "main", "api", "res", "src", "impl")
        val pathsMatch =
            if (rootPaths.isNotEmpty() && depPaths.isNotEmpty()) {
                // Example: a/feat/main and a/feat/api share a parent and both end in pod names, so
                // they match; a/feat/main and a/other/main do not.
                val rPath = rootPaths.first()
                val dPath = depPaths.first()
                rPath == dPath ||
                    (
                        rPath.parent != null &&
                            rPath.parent == dPath.parent &&
                            rPath.fileName.toString() in podSubdirNames &&
                            dPath.fileName.toString() in podSubdirNames
                    )
            } else {
                // When either module has no paths, the parent dirs of their first source files are
                // compared by the same rule, one level up; no sources on either side means no path
                // match.
                val rootSrc = rootMod.sources.files.firstOrNull()
                val depSrc = depMod.sources.files.firstOrNull()
                if (rootSrc != null && depSrc != null) {
                    val rParent = rootSrc.parent
                    val dParent = depSrc.parent
                    rParent != null && dParent != null &&
                        (
                            rParent == dParent ||
                                (
                                    rParent.parent != null &&
                                        rParent.parent == dParent.parent &&
                                        rParent.fileName.toString() in podSubdirNames &&
                                        dParent.fileName.toString() in podSubdirNames
                                )
                        )
                } else {
                    false
                }
            }

        val rootName = rootMod.id.value
        val depName = depMod.id.value
        val podSuffixes =
            listOf("_preview", "-preview", "_main", "-main", "_api", "-api", "_res", "-res", "_impl", "-impl")

        // Removes one listed suffix at a time until none applies and never strips a name to empty,
        // e.g. foo_impl-api becomes foo_impl and then foo.
        fun stripPodSuffix(name: String): String {
            var cur = name
            var changed = true
            while (changed) {
                changed = false
                for (suffix in podSuffixes) {
                    if (cur.endsWith(suffix) && cur.length > suffix.length) {
                        cur = cur.removeSuffix(suffix)
                        changed = true
                        break
                    }
                }
            }
            return cur
        }

        val rBase = stripPodSuffix(rootName)
        val dBase = stripPodSuffix(depName)
        // The root name must really carry a suffix: root foo_main with dep foo matches, while root
        // foo with dep foo_api fails by name because rBase equals rootName.
        val nameMatches = rBase == dBase && rBase != rootName
        return pathsMatch || nameMatches
    }

    /**
     * AAR imports are recognized only by module type prefix.
     */
    private fun SoongModule.isAarImport(): Boolean = type.startsWith("android_library_import")

    // True for a module's own Kotlin/Java compile stage directory only:
    // `kotlin`, `kotlinc`, `javac` or `javac-<digits>`.
    private fun isOwnCompileStageDir(dirName: String?): Boolean {
        // Examples: javac-12 is true, javac- is false by length, and javac-x1 is false.
        if (dirName == "kotlin" || dirName == "kotlinc" || dirName == "javac") return true
        if (dirName != null && dirName.startsWith("javac-") && dirName.length > 6) {
            return dirName.substring(6).all { it.isDigit() }
        }
        return false
    }

    /**
     * Host roots accept any module; device roots reject host-only modules unless they are
     * CONVERTER kind.
     */
    private fun SoongModule.isAllowedDep(forHost: Boolean): Boolean =
        forHost || !outputs.isHostOnly || kind == ModuleKind.CONVERTER

    /**
     * Aggregators are always classless. Other modules are classless only when they are android
     * libraries with no sources, generated files, srcjars, imported jars or AARs, aconfig or aidl.
     */
    private fun SoongModule.isClasslessModule(): Boolean {
        if (kind == ModuleKind.AGGREGATOR) return true
        val hasNoCode =
            sources.files.isEmpty() &&
                sources.generatedFiles.isEmpty() &&
                sources.srcJars.isEmpty() &&
                outputs.importedJars.isEmpty() &&
                outputs.importedAars.isEmpty() &&
                aconfig == null &&
                aidl == null
        return hasNoCode && (kind == ModuleKind.ANDROID_LIBRARY || type.endsWith("android_library"))
    }

    /**
     * Matched as a prefix of the module id string in the Compose check.
     */
    private const val COMPOSE_RUNTIME_PREFIX = "androidx.compose.runtime"

    private val COMPOSE_UI_TOOLING = SoongModuleId("androidx.compose.ui_ui-tooling")

    // Fallback tooling modules used when `androidx.compose.ui_ui-tooling` is not in the graph.
    private val DEFAULT_TOOLING_MODULES: List<SoongModuleId> =
        listOf(
            SoongModuleId("androidx.compose.ui_ui-tooling"),
            SoongModuleId("androidx.compose.ui_ui-tooling-data"),
            SoongModuleId("androidx.compose.ui_ui-tooling-preview"),
        )

    // Platform framework modules that provide the SDK android API unless they are a
    // required direct boot dependency.
    internal val PLATFORM_FRAMEWORK_BOOT_MODULES: Set<String> =
        setOf(
            "framework",
            "framework-minus-apex",
            "framework-minus-apex-headers",
        )

    // Matches SDK android stub modules such as:
    //   android_stubs_current
    //   android_test_stubs_current
    internal val ANDROID_SDK_STUB_REGEX = Regex("^android_(?:[a-z_]+_)?stubs_current$")
}
