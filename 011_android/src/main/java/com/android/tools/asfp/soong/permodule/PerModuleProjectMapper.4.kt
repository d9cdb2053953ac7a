package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.DepKind
import com.android.tools.asfp.soong.graph.ManifestReader
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModule
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.render.JarCandidates
import com.android.tools.asfp.soong.render.RenderPlan
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

internal class PerModuleProjectMapper(
    private val graph: SoongModuleGraph,
    private val queries: SoongGraphQueries,
) {
    /**
     * Values are Optional because ConcurrentHashMap cannot hold null, so Optional.empty stores a
     * failed read and it is not retried on later calls.
     */
    private val manifestFacts = ConcurrentHashMap<Path, Optional<ManifestReader.ManifestFacts>>()

    /**
     * Cleanup phase for [RenderPlan]s: interns equal [JarCandidates] and canonicalizes paths
     * so many targets share one instance.
     */
    private fun canonicalize(
        plan: RenderPlan,
        jarCandidatesCache: ConcurrentHashMap<JarCandidates, JarCandidates>,
        pathCache: ConcurrentHashMap<Path, Path>,
    ): RenderPlan = plan.copy(
        root = canonicalJarCandidates(plan.root, jarCandidatesCache, pathCache),
        classpath = plan.classpath.map { canonicalJarCandidates(it, jarCandidatesCache, pathCache) },
        resourceDirs = canonicalPaths(plan.resourceDirs, pathCache),
        resourceZips = canonicalPaths(plan.resourceZips, pathCache),
        aars = canonicalPaths(plan.aars, pathCache),
        rClassJar = plan.rClassJar?.let { canonicalPath(it, pathCache) },
        sourceUnits = plan.sourceUnits.map { canonicalSourceUnit(it, pathCache) },
        compileBootJars = canonicalPaths(plan.compileBootJars, pathCache),
        compileBootModules = plan.compileBootModules.map { b ->
            b.copy(stages = b.stages.map { canonicalPaths(it, pathCache) })
        },
        compileRJars = canonicalPaths(plan.compileRJars, pathCache),
        upstreamSources = plan.upstreamSources.map { u ->
            u.copy(sources = canonicalPaths(u.sources, pathCache))
        },
        resourceDirOwners = plan.resourceDirOwners.entries.associate { (k, v) -> canonicalPath(k, pathCache) to v },
        resourceZipOwners = plan.resourceZipOwners.entries.associate { (k, v) -> canonicalPath(k, pathCache) to v },
    )

    /** The parsed facts of a manifest, cached; null when none could be read. */
    private fun readManifestFacts(manifest: Path): ManifestReader.ManifestFacts? {
        // Cache under the build-top-relative path when the manifest lies inside the build top
        val key = if (manifest.startsWith(graph.buildTop)) graph.buildTop.relativize(manifest) else manifest
        // A key made relative resolves back under the build top, and an absolute key outside it
        // resolves to itself, so both kinds read the right file.
        return manifestFacts
            .computeIfAbsent(key) { ManifestReader.factsOf(graph.buildTop.resolve(it)) }
            .orElse(null)
    }

    /** The package a manifest declares, or null when its facts could not be read. */
    internal fun manifestPackage(manifest: Path): String? = readManifestFacts(manifest)?.packageName

    /**
     * Builds x's resource closure: spec'd modules to depend on, imported AARs, and resources
     * folded in from owners that are not depended on as a module. Lists run from high to low
     * overlay precedence.
     */
    private fun resourceDependencies(
        x: SoongModule,
        representatives: Map<String, SoongModuleId>,
        specs: Map<String, IdeModuleSpec>,
    ): ResourceClosure {
        // Dependency roots, leaving out SDK, plugin and source-provider edges.
        val depRoots = x.deps
            .filterNot { it.kind == DepKind.SDK || it.kind == DepKind.PLUGIN || it.kind == DepKind.SOURCE_PROVIDER }
            .map { it.target }
        // x can appear in the overlay order of its own dependencies, so it is dropped here.
        val raw = queries.androidStaticOverlayOrder(depRoots)
            .filter { it != x.id }
            // androidStaticOverlayOrder is low to high; overlay precedence is high to low
            .asReversed()
        // Set copy for fast membership checks of representatives below.
        val closure = raw.toSet()
        val modules = LinkedHashSet<String>()
        val aars = ArrayList<IdeAar>()
        // Resource owners to fold into this module, each paired with the representative whose
        // resources are left out.
        val extraRes = ArrayList<Pair<SoongModule, SoongModule?>>()
        for (id in raw) {
            val mod = graph.modules.getValue(id)
            // Jar candidates follow whether x is host-only, not whether the imported module is.
            val forHost = x.outputs.isHostOnly
            when {
                // An `android_library_import` module contributes its imported AARs.
                isAarImport(mod) -> {
                    val implJars = queries.implJarCandidates(mod, forHost)
                    mod.outputs.importedAars.mapTo(aars) { IdeAar(id, it, implJars) }
                }
                specs.containsKey(id.value) -> {
                    // A module with an IDE spec is depended on through its representative, or
                    // directly when it has none.
                    val rep = representatives[id.value]
                    // With no representative, the module itself is the dependency and its
                    // resources are not folded.
                    if (rep == null) {
                        modules += id.value
                        continue
                    }
                    // Use the representative only when it is another spec'd module in the closure.
                    val keep = rep != x.id && specs.containsKey(rep.value) && rep in closure
                    if (keep) modules += rep.value
                    // Fold the module when it has resources the representative does not declare.
                    val repMod = if (keep) graph.module(rep) else null
                    // When the representative is not kept, repMod is null and any resource, asset
                    // or zip counts as undeclared; a module with none of them is skipped.
                    val declaredRes = mod.sources.resourceDirs.any { repMod?.sources?.resourceDirs?.contains(it) != true } ||
                        mod.sources.assetDirs.any { repMod?.sources?.assetDirs?.contains(it) != true } ||
                        mod.sources.resourceZips.any { repMod?.sources?.resourceZips?.contains(it) != true }
                    if (!declaredRes) continue
                    extraRes += mod to repMod
                }
                else -> extraRes += mod to null
            }
        }
        // Fold the owners in reverse of collection order, leaving out framework-res and anything
        // the representative already declares.
        val ownResDirs = LinkedHashSet<Path>()
        val ownAssetDirs = LinkedHashSet<Path>()
        val ownResZips = LinkedHashSet<Path>()
        val foldedOwners = ArrayList<FoldedResOwner>()
        // extraRes is in high-to-low precedence, so this folds low to high; a path seen twice
        // keeps the position of its first insertion.
        for ((owner, source) in extraRes.asReversed()) {
            if (owner.id.value == "framework-res") continue
            val dirs = ArrayList<Path>()
            val zips = ArrayList<Path>()
            owner.sources.resourceDirs.forEach {
                if (source?.sources?.resourceDirs?.contains(it) == true) return@forEach
                ownResDirs += it
                dirs += it
            }
            owner.sources.assetDirs.forEach {
                if (source?.sources?.assetDirs?.contains(it) == true) return@forEach
                ownAssetDirs += it
            }
            owner.sources.resourceZips.forEach { zip ->
                if (source?.sources?.resourceZips?.contains(zip) == true) return@forEach
                ownResZips += zip
                zips += zip
            }
            // Record only owners that contributed resource dirs or zips.
            if (dirs.isNotEmpty() || zips.isNotEmpty()) foldedOwners += FoldedResOwner(dirs, zips)
        }

        return ResourceClosure(
            modules.toList(),
            aars,
            ownResDirs.toList(),
            ownAssetDirs.toList(),
            ownResZips.toList(),
            foldedOwners,
        )
    }

    // Whether the module type is an `android_library_import` variant.
    private fun isAarImport(module: SoongModule): Boolean = module.type.startsWith("android_library_import")
}
