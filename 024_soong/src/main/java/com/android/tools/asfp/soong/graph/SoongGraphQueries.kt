package com.android.tools.asfp.soong.graph

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name

/**
 * Queries over a [SoongModuleGraph].
 */
class SoongGraphQueries(
    private val graph: SoongModuleGraph,
) {

    private companion object {
        /** Kotlinc option namespace fragment that identifies a Compose compiler plugin flag. */
        const val COMPOSE_KOTLINC_FLAG = "plugin:androidx.compose.compiler.plugins.kotlin"

        /** Substring used to detect Compose compiler plugins in module ids and jar paths. */
        const val COMPOSE_PLUGIN_SUBSTRING = "compose"
    }

    /**
     * Results are cached per root id for the life of this instance and never invalidated.
     */
    private val androidClosures = ConcurrentHashMap<SoongModuleId, List<SoongModuleId>>()
    private val androidOverlayOrders = ConcurrentHashMap<SoongModuleId, List<SoongModuleId>>()
    private val staticClosures = ConcurrentHashMap<SoongModuleId, List<SoongModuleId>>()
    private val nonBootLibsClosures = ConcurrentHashMap<SoongModuleId, List<SoongModuleId>>()

    /**
     * Soong's isAndroid flag wins whenever it is non-null; the heuristics apply only when it is
     * null.
     */
    fun isAndroid(module: SoongModule): Boolean =
        module.isAndroid
            ?: (module.kind == ModuleKind.ANDROID_LIBRARY ||
                module.kind == ModuleKind.ANDROID_APP ||
                module.outputs.rJars.isNotEmpty() ||
                module.type.startsWith("android_") ||
                module.type.endsWith("android_library") ||
                module.type.endsWith("android_app") ||
                isAarImport(module))

    /** Project type, or null if this module is not Android. Soong metadata wins when present. */
    fun projectType(module: SoongModule): AndroidProjectType? {
        // Metadata is returned even when isAndroid would say false.
        module.androidProjectType?.let { return it }
        if (!isAndroid(module)) return null
        return if (ModuleClassifier.isAppLike(module.type) || module.kind == ModuleKind.ANDROID_APP)
            AndroidProjectType.APP else AndroidProjectType.LIBRARY
    }

    fun androidStaticClosure(id: SoongModuleId): List<SoongModuleId> = androidClosures.getOrPut(id) {
        // One pre-order walk per root; visited ends cycles and keeps the first position of each id.
        val visited = HashSet<SoongModuleId>()
        val out = mutableListOf<SoongModuleId>()
        fun visit(cur: SoongModuleId) {
            if (!visited.add(cur)) return
            val m = graph.module(cur) ?: return
            if (isAndroid(m)) out.add(cur)
            // Non-Android modules are still traversed, so Android libs behind them are found.
            for (d in m.staticLibs) visit(d)
        }
        visit(id)
        out
    }

    /** Android modules of the static_libs graph under [id], in post-order; cached per root. */
    fun androidStaticOverlayOrder(id: SoongModuleId): List<SoongModuleId> =
        androidOverlayOrders.getOrPut(id) { collectStaticOverlayOrder(listOf(id)) }

    /**
     * Unlike the single-root overload, this result is not cached.
     */
    fun androidStaticOverlayOrder(roots: Iterable<SoongModuleId>): List<SoongModuleId> =
        collectStaticOverlayOrder(roots)

    /**
     * visited is shared across roots, so a module reachable from several roots appears once. It
     * sits after all of its static deps.
     */
    private fun collectStaticOverlayOrder(roots: Iterable<SoongModuleId>): List<SoongModuleId> {
        val visited = HashSet<SoongModuleId>()
        val order = mutableListOf<SoongModuleId>()
        fun visit(cur: String) {
            if (!visited.add(SoongModuleId(cur))) return
            val m = graph.module(SoongModuleId(cur)) ?: return                   // recurse into deps first (post-order)
            for (d in m.staticLibs) visit(d.value)
            if (isAndroid(m)) order.add(SoongModuleId(cur))
        }
        for (r in roots) visit(r.value)
        return order
    }

    /** Transitive static_libs closure of [id], excluding [id] itself. */
    fun staticClosure(id: SoongModuleId): List<SoongModuleId> = staticClosures.getOrPut(id) {
        // Seeding out with id stops walk from re-adding the root when a cycle leads back to it; it
        // is removed afterwards. Example: A -> B -> A gives [B].
        val out = LinkedHashSet<SoongModuleId>(); out.add(id); walk(out, id.value)
        out.remove(id); out.toList()
    }
    private fun walk(out: LinkedHashSet<SoongModuleId>, cur: String) {
        val m = graph.module(SoongModuleId(cur)) ?: return
        // CONVERTER modules follow both STATIC_LIB and LIB deps. Other modules follow staticLibs
        // plus only those STATIC_LIB deps that have no staticLibIndex.
        val n = if (m.kind == ModuleKind.CONVERTER)
            m.deps.filter { it.kind == DepKind.STATIC_LIB || it.kind == DepKind.LIB }.map { it.target }
        else m.staticLibs + m.deps.filter { it.kind == DepKind.STATIC_LIB && it.staticLibIndex == null }.map { it.target }
        // out.add returns false for an id already collected, which ends cycles and repeated
        // subtrees.
        for (d in n) if (out.add(d)) walk(out, d.value)
    }

    /** Transitive closure of non-boot lib: deps from cur + static_libs; skip
     * boot libs. */
    fun nonBootLibsClosure(id: SoongModuleId): List<SoongModuleId> =
        nonBootLibsClosures.getOrPut(id) {
            val seen = HashSet<SoongModuleId>(); val q = ArrayDeque<SoongModuleId>()
            // Seeding seen with the root and its static closure keeps them out of the result, so
            // only modules reached through LIB deps are returned.
            for (m in listOf(id) + staticClosure(id)) seen.add(m)
            for (m in listOf(id) + staticClosure(id)) q.add(m)
            val out = mutableListOf<SoongModuleId>()
            while (q.isNotEmpty()) {
                val m = graph.module(q.removeFirst()) ?: continue
                for (d in m.deps) {
                    if (d.kind != DepKind.LIB || BootClasspath.isBoot(d.target.value)) continue
                    val dm = graph.module(d.target) ?: continue
                    // SDK stubs and system modules are skipped along with their whole static
                    // closure.
                    if (dm.kind == ModuleKind.SDK_STUB || dm.kind == ModuleKind.SYSTEM_MODULES) continue
                    // Each library brings its static closure too; non-boot members are queued so
                    // their own LIB deps are followed breadth-first.
                    for (hj in listOf(d.target) + staticClosure(d.target)) {
                        if (!BootClasspath.isBoot(hj.value) && seen.add(hj)) { out.add(hj); q.add(hj) }
                    }
                }
            }
            out
        }

    /** Implementation jar candidates, grouped into stages in order of preference. */
    fun implJarCandidates(module: SoongModule, forHost: Boolean = false): List<List<Path>> =
        implJarCandidates(module, forHost, emptySet())

    private fun implJarCandidates(m: SoongModule, forHost: Boolean, stack: Set<SoongModuleId>): List<List<Path>> {
        if (m.id in stack) return emptyList()
        // java_host_for_device / java_device_for_host: delegate to inner (cross-tier).
        if (m.kind == ModuleKind.CONVERTER) {
            // java_host_for_device reads its deps' host outputs and java_device_for_host their
            // device outputs. Other converter types keep the caller's tier.
            val innerForHost = when (m.type) {
                "java_host_for_device" -> true; "java_device_for_host" -> false; else -> forHost
            }
            // Stages from all deps are concatenated in dep order, and stack guards against
            // converter cycles.
            return m.deps.flatMap { graph.module(it.target)?.let { d -> implJarCandidates(d, innerForHost, stack + m.id) } ?: emptyList() }
        }
        val vo = m.outputs.outputsFor(forHost)
        val explicitFullCandidates = buildList {
            // Local implementation jars are used only when the module has no jarjar rules. Each
            // implementation jar is its own single-jar stage, while the local jars together form
            // one stage.
            if (vo.implementationJars.isNotEmpty() || (!m.hasJarjarRules && vo.localImplementationJars.isNotEmpty())) {
                vo.implementationJars.forEach { add(listOf(it)) }
                if (!m.hasJarjarRules && vo.localImplementationJars.isNotEmpty()) 
                    add(vo.localImplementationJars.distinct())
            }
        }
        val anchor = m.outputs.classJar(forHost) ?: m.outputs.rJar(forHost)
        val anchorVariant = anchor?.variant
        // If we know the exact variant, check if explicitFullCandidates match the required tier.
        val explicitMatchesConsumerTier = if (explicitFullCandidates.isNotEmpty()) {
            val hasHostExplicit = explicitFullCandidates.flatten().any {
                ArtifactClassifier.parse(it.toString())?.variant?.isHost == true
            }
            val hasDeviceExplicit = explicitFullCandidates.flatten().any {
                ArtifactClassifier.parse(it.toString())?.variant?.let { v -> !v.isHost } == true
            }

            if (forHost) {
                // We need host classes.
                // If implementation jars are explicitly tracked ONLY as device jars, fall back to the anchor
                if (!hasHostExplicit && hasDeviceExplicit) {
                    // Accept them only if the anchor itself is a host variant
                    anchorVariant?.isHost == true
                } else {
                    true
                }
            } else {
                // We need device classes.
                if (!hasDeviceExplicit && hasHostExplicit) {
                    anchorVariant?.let { !it.isHost } == true
                } else {
                    true
                }
            }
        } else {
            true
        }

        if (explicitFullCandidates.isNotEmpty() && explicitMatchesConsumerTier) {
            val importedStage = if (m.outputs.importedJars.isNotEmpty()) listOf(m.outputs.importedJars) else emptyList()
            return (explicitFullCandidates + importedStage).distinct()
        }

        val anchorParsed = if (anchor != null) {
            val p = ArtifactClassifier.parse(anchor.path.toString())
            if (p?.variant != null) p else null
        } else null

        if (anchor == null || anchorParsed == null) {
            return if (m.outputs.importedJars.isNotEmpty()) listOf(m.outputs.importedJars) else emptyList()
        }
        // Stripping the parsed remainder leaves the variant directory so sibling intermediates can
        // be resolved. If rest is not a suffix, the path is unchanged.
        val variantDir = Path.of(anchor.path.toString().removeSuffix(anchorParsed.rest))
        // An R jar's file name differs from the class jar's, so the module id is used. Example:
        // module Foo gives Foo.jar.
        val jarName = if (anchor.kind == ArtifactKind.R_JAR) "${m.id.value}.jar" else anchor.path.name
        val aar = isAarImport(m)
        val kspClassesJar = variantDir.resolve("ksp/ksp-classes.jar")
        val kspResJar = variantDir.resolve("ksp/ksp-res.jar")

        fun stage(vararg dirs: String) = dirs.map { variantDir.resolve(it).resolve(jarName) }
        // Stages in preference order are withres, the non-AAR rewrite steps, combined,
        // local-combined, then aar or compiler outputs, then imported jars. distinct removes only
        // identical stages, never single paths repeated across stages.
        return buildList {
            add(stage("withres"))
            if (!aar) {
                add(stage("package-check")); add(stage("apimapper")); add(stage("ravenizer"))
                if (m.hasJarjarRules) add(stage("jarjar"))
            }
            add(stage("combined")); add(stage("local-combined"))
            if (aar) add(stage("aar"))
            else {
                add(listOf(variantDir.resolve("repackaged-jarjar/kotlinc/$jarName"), variantDir.resolve("repackaged-jarjar/javac/$jarName"), kspClassesJar, kspResJar))
                if (!m.hasJarjarRules) {
                    val hasKt = m.sources.files.any { it.toString().endsWith(".kt") } || 
                                m.sources.generatedFiles.any { it.path.toString().endsWith(".kt") }
                    val hasJava = m.sources.files.any { it.toString().endsWith(".java") } || 
                                  m.sources.generatedFiles.any { it.path.toString().endsWith(".java") }
                    
                    val fallbacks = mutableListOf<Path>()
                    if (hasKt) fallbacks.add(variantDir.resolve("kotlin/$jarName"))
                    // kotlin comes before javac; javac is also used when no
                    // Kotlin or Java sources are known.
                    if (hasJava || (!hasKt && !hasJava)) {
                        fallbacks.add(variantDir.resolve("javac/$jarName"))
                    }
                    
                    // The ksp jars also appear in the repackaged-jarjar stage, so they can occur
                    // in two stages.
                    fallbacks.add(kspClassesJar)
                    fallbacks.add(kspResJar)
                    add(fallbacks)
                }
            }
            // Imported jars form the last stage.
            if (m.outputs.importedJars.isNotEmpty()) add(m.outputs.importedJars)
        }.distinct()
    }

    /**
     * Module-local header jars of [module]: the recorded ones if any, otherwise
     * ones derived from its class jar; empty when none can be derived.
     */
    fun localHeaderJars(module: SoongModule, forHost: Boolean = false): List<Artifact> {
        val explicit = module.outputs.localHeaderJars(forHost)
        if (explicit.isNotEmpty()) return explicit

        // When separate host outputs are recorded, an empty recorded list is taken as final.
        if (forHost && module.outputs.hostOutputs != null) return emptyList()
        val hostHeaderEvidence = forHost && module.outputs.localHeaderJars.keys.any { variant ->
            !variant.isHost && variant != Variant.NONE
        }
        // Modules with ground-truth metadata get derived header jars only when host jars are
        // requested and device header jars, other than Variant.NONE, are recorded.
        if (module.hasGroundTruthMetadata && !hostHeaderEvidence) return emptyList()

        val classJar = module.outputs.classJar(forHost) ?: return emptyList()
        val parentDir = classJar.path.parent?.name
        // A turbine-combined header maps to the same file name in the sibling turbine directory.
        // copy keeps kind and variant.
        if (classJar.kind == ArtifactKind.HEADER_JAR && parentDir == "turbine-combined") {
            val local = classJar.path.parent.resolveSibling("turbine")
                .resolve(classJar.path.fileName)
            return listOf(classJar.copy(path = local))
        }

        if (forHost && (classJar.kind == ArtifactKind.JAVAC_HEADER_JAR || parentDir == "javac-header")) {
            // A jar matches on the same variant, or when both it and the class jar are host
            // variants.
            val localJavacHeader = module.outputs.allJars.filter { artifact ->
                (artifact.variant == classJar.variant || (artifact.variant?.isHost == true && classJar.variant?.isHost == true)) &&
                    artifact.path.parent?.name == "local-javac-header"
            }
            if (localJavacHeader.isNotEmpty()) return localJavacHeader

            val compilerJars = module.outputs.allJars.filter { artifact ->
                (artifact.variant == classJar.variant || (artifact.variant?.isHost == true && classJar.variant?.isHost == true)) &&
                    (artifact.path.parent?.name == "javac" || artifact.path.parent?.name == "kotlin")
            }
            if (compilerJars.isNotEmpty()) return compilerJars

            val jarName = classJar.path.fileName
            val parentJarDir = classJar.path.parent?.parent // up one from "javac-header"
            if (parentJarDir != null) {
                val hasKt = module.sources.files.any { it.toString().endsWith(".kt") } || 
                            module.sources.generatedFiles.any { it.path.toString().endsWith(".kt") }
                val hasJava = module.sources.files.any { it.toString().endsWith(".java") } || 
                              module.sources.generatedFiles.any { it.path.toString().endsWith(".java") }
                
                // The kotlin jar comes before the javac jar. The javac jar is also used when no
                // sources are known. A null parentJarDir falls through to empty.
                return buildList {
                    if (hasKt) {
                        add(Artifact(parentJarDir.resolve("kotlin").resolve(jarName), ArtifactKind.LOCAL_CLASSES_JAR, module.id, classJar.variant))
                    }
                    if (hasJava || (!hasKt && !hasJava)) {
                        add(Artifact(parentJarDir.resolve("javac").resolve(jarName), ArtifactKind.LOCAL_CLASSES_JAR, module.id, classJar.variant))
                    }
                }
            }
        }
        return emptyList()
    }

    /**
     * True iff this module's Kotlin sources get the Compose compiler plugin.
     * Three signals, OR'd:
     *  – Soong's own usesCompose flag.
     *  – A kotlinc flag naming the Compose compiler plugin.
     *  – A PLUGIN-kind dependency that [isComposePlugin] recognises.
     */
    fun usesCompose(module: SoongModule): Boolean {
        if (
            module.usesCompose == true ||
            module.kotlincFlags.any { it.contains(COMPOSE_KOTLINC_FLAG) } ||
            module.deps.any { it.kind == DepKind.PLUGIN && isComposePlugin(it.target) }
        ) return true
        return false
    }

    /**
     * True iff [id] looks like a Compose compiler plugin: its id, a member of
     * its static closure, or an imported jar of it or its static closure
     * mentions compose.
     */
    private fun isComposePlugin(id: SoongModuleId): Boolean =
        id.value.contains(COMPOSE_PLUGIN_SUBSTRING)
            || staticClosure(id).any { it.value.contains(COMPOSE_PLUGIN_SUBSTRING) }
            || (listOf(id) + staticClosure(id)).any { m ->
                graph.module(m)?.outputs?.importedJars?.any {
                    // The match is a case-sensitive substring on the path text.
                    it.toString().contains(COMPOSE_PLUGIN_SUBSTRING)
                } == true
            }

    /**
     * Imported jars of [root] and of every module reachable from it through
     * static_libs and plugin dependencies, in discovery order.
     */
    fun inTreePluginJars(root: SoongModuleId): List<Path> {
        val out = LinkedHashSet<Path>()
        val seen = HashSet<SoongModuleId>()
        val q = ArrayDeque<SoongModuleId>(); q.add(root)
        while (q.isNotEmpty()) {
            val m = graph.module(q.removeFirst()) ?: continue
            // Duplicates may be queued but are processed once. Ids missing from the graph are
            // skipped without being marked seen.
            if (!seen.add(m.id)) continue
            out.addAll(m.outputs.importedJars)
            for (d in m.deps) {
                // Only dep entries are followed, not the staticLibs field.
                if (d.kind == DepKind.STATIC_LIB || d.kind == DepKind.PLUGIN) {
                    q.add(d.target)
                }
            }
        }
        return out.toList()
    }

    /**
     * Any type with this prefix counts, not just the exact name.
     */
    private fun isAarImport(m: SoongModule): Boolean = m.type.startsWith("android_library_import")
}
