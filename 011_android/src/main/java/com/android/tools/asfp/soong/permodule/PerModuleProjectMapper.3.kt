package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.render.RenderPlan
import java.nio.file.Path
import kotlin.io.path.extension

class PerModuleProjectMapper(
  private val graph: SoongModuleGraph,
  private val queries: SoongGraphQueries,
) {

  // ── android module ──

  /**
   * Builds the Android module description for a single Soong module: its resources, overlays,
   * SDK levels, Compose usage and the values that describe its package.
   */
  private fun androidModule(
    spec: IdeModuleSpec,
    representative: SoongModuleId?,
    representatives: Map<String, SoongModuleId>,
    specs: Map<String, IdeModuleSpec>,
    kotlinCompilerPlugins: List<Path>,
    renderPlan: RenderPlan?,
  ): IdeAndroidModule? {
    // The explicit representative wins over the spec's own Soong module. If there is no module,
    // graph entry or project type, no Android module is built.
    val moduleId = representative ?: spec.soongModule ?: return null
    val module = graph.module(moduleId) ?: return null
    val projectType = queries.projectType(module) ?: return null

    // ── Phase 1: resource dependencies ──
    val isFolded = representative != null
    // framework-res never contributes its own resource zips. Other modules use their resource zips
    // as declared.
    val ownResZips =
      if (module.id.idString == "framework-res") emptyList() else module.sources.resourceZips
    val deps =
      if (!isFolded) {
        resourceDependencies(module, representatives, specs)
      } else {
        // A folded module depends only on the module it resolved to and collects no extra
        // resources, assets or AARs.
        ResourceClosure(
          listOf(moduleId),
          emptyList(),
          emptyList(),
          emptyList(),
          emptyList(),
        )
      }

    val jdepsMinSdk = parseJdepsSdkLevel(module.minSdkVersion)
    val jdepsTargetSdk = parseJdepsSdkLevel(module.targetSdkVersion)
    val manifestFacts = module.sources.manifest?.let { readManifestFacts(it) }
    // Manifest SDK values outside 1 to 9998 are discarded, so zero, negative or sentinel values
    // never reach the result.
    val parsedManifestMin =
      manifestFacts?.minSdk?.takeIf { it in 1..<9999 }
    val parsedManifestTarget =
      manifestFacts?.targetSdk?.takeIf { it in 1..< 9999}
    // With ground-truth metadata, the jdeps value is used even when it is null. Otherwise minSdk
    // prefers jdeps, while targetSdk below prefers the manifest.
    val minSdk =
      if (module.hasGroundTruthMetadata) jdepsMinSdk
      else jdepsMinSdk ?: parsedManifestMin
    val targetSdk =
      if (module.hasGroundTruthMetadata) jdepsTargetSdk
      else parsedManifestTarget ?: jdepsTargetSdk
    // Only a module that is its own representative (representative == null) gets standalone
    // resource fields. Folded modules have a representative and depend on it instead.
    val closureResDirs =
      if (representative == null) deps.extraResDirs.flatMap { expandResDir(it) }.distinct()
      else emptyList()
    val ownResDirs =
      if (representative == null) module.sources.resourceDirs.flatMap { expandResDir(it) }.distinct()
      else emptyList()
    val closureResZips =
      if (representative == null) deps.extraResZips.distinct() else emptyList()
    val ownResZipsFinal =
      if (representative == null) ownResZips.distinct() else emptyList()
    // Ordered resource overlays: one per folded owner, then the module's own resources.
    // Each directory or zip is kept only in the first overlay that contains it.
    val derivedOverlays =
      if (representative == null) {
        val manifestResDirSet = HashSet<Path>()
        val manifestResZipSet = HashSet<Path>()
        val overlayList = ArrayList<IdeResOverlay>()

        // HashSet.add returns false for a path already seen, so the filters drop repeats. An owner
        // whose paths were all seen earlier gets no overlay.
        for (folded in deps.foldedOwners) {
          val resolvedDirs =
            folded.resDirs.flatMap { expandResDir(it) }.filter { manifestResDirSet.add(it) }
          val zips = folded.resZips.filter { manifestResZipSet.add(it) }
          if (resolvedDirs.isNotEmpty() || zips.isNotEmpty()) {
            overlayList.add(IdeResOverlay(resDirs = resolvedDirs, resZips = zips))
          }
        }
        // The module's own resources not already seen go last.
        val ownDirs = ownResDirs.filter { manifestResDirSet.add(it) }
        val ownZips = ownResZipsFinal.filter { manifestResZipSet.add(it) }
        if (ownDirs.isNotEmpty() || ownZips.isNotEmpty()) {
          overlayList.add(IdeResOverlay(resDirs = ownDirs, resZips = ownZips))
        }
        overlayList
      } else emptyList()
    // The R package prefers the manifest over module.packageName. The module package prefers
    // applicationId and uses the manifest last.
    val rPackageName = module.rPackageName ?: manifestFacts?.packageName ?: module.packageName
    val modulePackageName = module.applicationId ?: module.packageName ?: manifestFacts?.packageName
    // This is true only when the name came from module metadata, not from the manifest.
    val packageNameSource = module.applicationId != null || module.packageName != null
    // In usesKotlin, && binds tighter than ||, so a compiler plugin path containing "compose"
    // alone makes it true.
    return IdeAndroidModule(
      nativeProjectType = projectType,
      packageName = rPackageName,
      modulePackageName = modulePackageName,
      packageNameSource = packageNameSource,
      rPackageName = module.rPackageName,
      manifestPath = if (representative == null) module.sources.manifest else null,
      resDirectories = if (representative == null) (closureResDirs + ownResDirs).distinct() else emptyList(),
      resourceZips = if (representative == null) (closureResZips + ownResZipsFinal).distinct() else emptyList(),
      assetDirectories = if (representative == null) (deps.extraAssetDirs + module.sources.assetDirs).distinct() else emptyList(),
      dependencyProjects = deps.modules,
      dependencyAarLibraries = deps.aars,
      representative = representative,
      usesKotlin =
        (spec.sources.files.any { it.extension == "kt" } ||
          spec.sources.generatedFiles.any { it.path.extension == "kt" }) &&
          queries.usesCompose(module) ||
          kotlinCompilerPlugins.any { "compose" in it.toString() },
      implementationJarCandidates =
        queries.implJarCandidates(
          module = module,
          hostDevice = module.outputs.isHostOnly,
        ),
      renderPlan = if (representative == null) renderPlan else null,
      minSdk = minSdk,
      targetSdk = targetSdk,
      hasGroundTruthSdk = module.hasGroundTruthMetadata,
      manifestMinSdk = parsedManifestMin,
      manifestTargetSdk = parsedManifestTarget,
      ownExtraResDirs = closureResDirs,
      ownExtraResZips = closureResZips,
      packagedViaAar = true,
      derivedResOverlays = derivedOverlays,
    )
  }
}
