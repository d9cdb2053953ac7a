package com.android.tools.asfp.soong.permodule

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.soong.OUT_PATH
import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.graph.Artifact
import com.android.tools.asfp.soong.graph.ArtifactClassifier
import com.android.tools.asfp.soong.graph.ArtifactKind
import com.android.tools.asfp.soong.graph.DepKind
import com.android.tools.asfp.soong.graph.ManifestReader
import com.android.tools.asfp.soong.graph.ModuleKind
import com.android.tools.asfp.soong.graph.NameResolver
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModule
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.isUnder
import com.android.tools.asfp.soong.parallelMap
import com.android.tools.asfp.soong.render.FlaggedResDirs
import com.android.tools.asfp.soong.render.JarCandidates
import com.android.tools.asfp.soong.render.RenderPlan
import com.android.tools.asfp.soong.render.RenderSourceUnit
import com.android.tools.asfp.soong.render.SoongRenderResolver
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Default arguments are evaluated once per construction, so lightR stays fixed for the life of
 * this mapper. The default readers are built against graph.buildTop.
 */

/** Maps [SoongModuleGraph] nodes to `IdeModuleSpec`s. */

/** Maps Soong modules to IDE module and library specs. */

class PerModuleProjectMapper(
  private val graph: SoongModuleGraph,
  private val selection: ProjectSelection,
  private val packages: PackageReader = FilePackageReader(graph.buildTop),
  private val lister: SourceFileLister? = FileSourceLister(graph.buildTop),
  private val sourceJars: SourceJarFinder? = FileSourceJarFinder(graph.buildTop),
  private val lightR: Boolean = isLightREnabled(),
) {

  /** External library specs discovered while mapping modules. */
  private val libraries = LinkedHashMap<String, IdeLibrarySpec>()

  // Queries over the module graph, plus a memo of manifest reads keyed by manifest path.
  private val queries = SoongGraphQueries(graph)
  /**
   * ConcurrentHashMap rejects null values, so a manifest with no facts is stored as
   * Optional.empty(). That negative result stays memoized instead of being read again.
   */
  private val manifestFacts = ConcurrentHashMap<Path, Optional<ManifestReader.ManifestFacts>>()

  // Ids of the modules under the selection's include dirs, and of the modules that are excluded
  // or are multiplatform dependencies, computed once per instance.
  private val underInclude: Set<SoongModuleId> =
    graph.modules.values.filter { it.isUnder(selection.includeDirs) }.mapTo(HashSet()) { it.id }
  /**
   * A module lands here if either check holds. Both sets are copied out of graph.modules at
   * construction, so modules added to the graph later are not reflected.
   */
  private val notSource: Set<SoongModuleId> =
    graph.modules.values.filter { it.isExcluded() || it.isMultiplatformDependency() }.mapTo(HashSet()) { it.id }

  /** Memo of resolved plugin jars per module. */
  private val pluginJars = HashMap<SoongModuleId, List<Path>>()

  // Memo of inferred library names.
  private val libraryNames = ConcurrentHashMap<LibraryKey, String>()

  companion object {
    /** Property that controls light R generation. */
    const val LIGHT_R_PROPERTY: String = "asfp.light.r"

    /** Module kinds built from source. */
    private val SOURCE_KINDS: Set<ModuleKind> =
      setOf(
        ModuleKind.JAVA_LIBRARY,
        ModuleKind.ANDROID_LIBRARY,
        ModuleKind.ANDROID_APP,
        ModuleKind.AIDL_JAVA,
      )

    /** Compiler flag prefixes that aren't analysis flags. */
    private val NON_ANALYSIS_FLAG_PREFIXES: List<String> = listOf("-J", "-P", "-Xplugin", "-Werror", "-nowarn")
    private const val MULTIPLATFORM_FLAG = "-Xmulti-platform"
    private const val KOTLIN_PLUGIN = "kotlin_plugin"
    private const val COMPOSE_COMPILER_PLUGIN = "compose"
    private val PREBUILT_COMPOSE_COMPILER_PLUGIN_PATH =
      Path.of("external/kotlinc/lib/compose-compiler-plugin.jar")

    // "17.0" gives 17; non-numeric input or values outside 1 to 9998 give null.
    fun parseJdepsSdkLevel(raw: String?): Int? =
      raw?.substringBefore('.')?.toIntOrNull()?.takeIf { it in 1 until 9999 }

    // Reads --release, -source/--source and -target/--target, either as "flag=value" or
    // as "flag value"; --release wins over -source, which wins over -target.
    fun parseJavaLanguageLevel(flags: List<String>): String? {
      // Splitting each entry on whitespace lets "-source 8" work whether passed as one string or
      // two.
      val tokens = flags.flatMap { it.trim().split(Regex("\\s+")) }.filter { it.isNotEmpty() }
      var releaseVer: String? = null
      var sourceVer: String? = null
      var targetVer: String? = null
      var i = 0
      while (i < tokens.size) {
        val flag = tokens[i]
        val eqIdx = flag.indexOf('=')
        val name = if (eqIdx >= 0) flag.substring(0, eqIdx) else flag
        val value = if (eqIdx >= 0) flag.substring(eqIdx + 1) else null
        when (name) {
          "--release" -> {
            // A bare flag consumes the next token as its value and advances i past it, so the
            // value is never read as a flag; a trailing flag with no value is ignored.
            val v = value ?: if (i + 1 < tokens.size) tokens[++i] else null
            // A later occurrence of the same flag overrides an earlier one, but a blank value
            // keeps the earlier setting.
            if (!v.isNullOrBlank()) releaseVer = v
          }
          "-source", "--source" -> {
            val v = value ?: if (i + 1 < tokens.size) tokens[++i] else null
            if (!v.isNullOrBlank()) sourceVer = v
          }
          "-target", "--target" -> {
            val v = value ?: if (i + 1 < tokens.size) tokens[++i] else null
            if (!v.isNullOrBlank()) targetVer = v
          }
        }
        i++
      }
      val rawVer = releaseVer ?: sourceVer ?: targetVer ?: return null
      // Strips a leading "1." so old and new spellings agree: "1.8" gives 8 and "17" gives 17;
      // anything non-numeric yields null.
      val clean = rawVer.trim().removePrefix("1.").toIntOrNull() ?: return null
      // Values 1 to 9 keep the JDK_1_ form, e.g. 8 gives "JDK_1_8", while 17 gives "JDK_17".
      return when {
        clean in 1 until 9 -> "JDK_1_$clean"
        clean == 9 -> "JDK_1_9"
        else -> "JDK_$clean"
      }
    }

    // Light R classes are on unless the asfp.light.r system property is "false".
    fun isLightREnabled(): Boolean =
      System.getProperty(LIGHT_R_PROPERTY)?.trim()?.equals("false", ignoreCase = true) != true
  }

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
            UnderIncludePredicate(this),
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
                hasTestRoots = false,
                dependencies = dependencies.mergeFront(effectiveDeps.getValue(id)),
                moduleDir = module.path,
                resourceDirs = module.sources.resourceDirs + module.sources.assetDirs,
            )
        }
        for (atom in partition.sharedAtoms) {
            val rep = atom.representative
            representative[atom.name] = rep
            // A shared atom depends, un-exported, on the representative's other atoms, on the
            // representative's own dependencies, and on the representative itself, which is placed
            // right before the inherited SDK.
            val keyDeps = effectiveDeps.getValue(rep).map { it.unexported() }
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
                hasTestRoots = false,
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
        val jarCandidatesCache = ConcurrentHashMap<JarCandidates, JarCandidates>()
        val pathCache = ConcurrentHashMap<Path, Path>()
        val renderPlans: Map<SoongModuleId, RenderPlan> = when {
            // The empty case skips the parallel map entirely.
            androidModules.isEmpty() -> emptyMap()
            else -> androidModules.parallelMap(8) { renderPlan(jarCandidatesCache, pathCache, it) }.toMap()
        }

        val modules = LinkedHashMap<String, IdeModuleSpec>()
        for ((name, raw) in rawSpecs) {
            val holder = holders[name] ?: emptySet()
            // Compiler settings come from the holders that are not thin, or from all holders when
            // every one of them is thin.
            val driverHolders = holder.filter { it !in partition.thin }.ifEmpty { holder.toList() }
            // When there is no Kotlin, the friends, flags and plugins below are all empty.
            val kotlin = driverHolders.takeIf { hasKotlin(raw, holder) }
            val resolvedPlugins = kotlin?.let { kotlinCompilerPlugins(holder) } ?: emptyList()
            val javaLanguageLevel = driverHolders
                .mapNotNull { id -> graph.module(id)?.let { parseJavaLanguageLevel(it.javacFlags) } }
                .distinct()
                .firstOrNull()
            modules[name] = raw.copy(
                holders = holder.sorted(),
                sourceRoots = sourceRoots[name] ?: emptyList(),
                hasTestRoots = name in testRooted,
                dependencies = raw.dependencies.map { dep -> if (dep is IdeDependency.Module) dep.copy(productionOnTest = dep.name in testRooted) else dep },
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
      if (module.id.value == "framework-res") emptyList() else module.sources.resourceZips
    val deps =
      if (!isFolded) {
        resourceDependencies(module, representatives, specs)
      } else {
        // A folded module depends only on the module it resolved to and collects no extra
        // resources, assets or AARs.
        ResourceClosure(
          listOf(moduleId.value),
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
    // In usesCompose, && binds tighter than ||, so a compiler plugin path containing "compose"
    // alone makes it true.
    return IdeAndroidModule(
      projectType = projectType,
      namespace = rPackageName,
      applicationId = modulePackageName,
      declaresApplicationId = packageNameSource,
      rPackageName = module.rPackageName,
      manifest = if (representative == null) module.sources.manifest else null,
      resDirs = if (representative == null) (closureResDirs + ownResDirs).distinct() else emptyList(),
      resZips = if (representative == null) (closureResZips + ownResZipsFinal).distinct() else emptyList(),
      assetDirs = if (representative == null) (deps.extraAssetDirs + module.sources.assetDirs).distinct() else emptyList(),
      resourceDependencies = deps.modules,
      aars = deps.aars,
      representative = representative?.value,
      usesCompose =
        (spec.sources.files.any { it.extension == "kt" } ||
          spec.sources.generatedFiles.any { it.path.extension == "kt" }) &&
          queries.usesCompose(module) ||
          kotlinCompilerPlugins.any { COMPOSE_COMPILER_PLUGIN in it.toString() },
      implJarCandidates =
        queries.implJarCandidates(
          module = module,
          forHost = module.outputs.isHostOnly,
        ),
      renderPlan = if (representative == null) renderPlan else null,
      minSdk = minSdk,
      targetSdk = targetSdk,
      hasGroundTruthMetadata = module.hasGroundTruthMetadata,
      manifestMinSdk = parsedManifestMin,
      manifestTargetSdk = parsedManifestTarget,
      extraResDirs = closureResDirs,
      extraResZips = closureResZips,
      resDirsExpanded = true,
      orderedResOverlays = derivedOverlays,
    )
  }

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
            .computeIfAbsent(key) { readManifest(it) }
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
                    mod.outputs.importedAars.mapTo(aars) { IdeAar(id.value, it, implJars) }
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
                ownResDirs.add(it)
                dirs.add(it)
            }
            owner.sources.assetDirs.forEach {
                if (source?.sources?.assetDirs?.contains(it) == true) return@forEach
                ownAssetDirs.add(it)
            }
            owner.sources.resourceZips.forEach { zip ->
                if (source?.sources?.resourceZips?.contains(zip) == true) return@forEach
                ownResZips.add(zip)
                zips.add(zip)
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

    /**
     * Merges [front] and [rest] into one dependency list:
     * - first-occurrence wins for non-exported core fields,
     * - exported flags are OR-accumulated across collisions,
     * - ordering is preserved by key insertion order, and
     * - SDK/kind mismatches keep the existing entry (no rebuild fallback).
     */
    private fun List<IdeDependency>.mergeFront(
        rest: List<IdeDependency>,
    ): List<IdeDependency> {
        val front = this
        // mutableMapOf keeps insertion order, so every entry of front comes before any new entry
        // from rest. The kind prefix keeps a module and a library with the same name in separate
        // slots.
        val slots = mutableMapOf<String, IdeDependency>()
        (front + rest).forEach { d ->
            val key = when (d) {
                is IdeDependency.Module -> "m:${d.name}"
                is IdeDependency.Library -> "l:${d.name}"
                IdeDependency.InheritedSdk -> "sdk"
            }
            val existing = slots[key]
            // Keys carry the kind, so the else branch is only reached for a repeated InheritedSdk,
            // which keeps the first one.
            val merged = when {
                existing == null -> d
                existing is IdeDependency.Module && d is IdeDependency.Module -> {
                    existing.copy(exported = existing.exported || d.exported)
                }

                existing is IdeDependency.Library && d is IdeDependency.Library -> {
                    existing.copy(exported = existing.exported || d.exported)
                }

                else -> existing
            }
            slots[key] = merged
        }
        return slots.values.toList()
    }

    private fun IdeDependency.unexported(): IdeDependency =
        when (this) {
            is IdeDependency.Module -> copy(exported = false)
            is IdeDependency.Library -> copy(exported = false)
            IdeDependency.InheritedSdk -> this
        }

    /**
     * Names of the modules reachable from [startName] through its direct module dependencies and,
     * beyond those, through exported ones only; with [androidOnly], only Android modules count.
     */
    private fun reachableModules(
        startName: String,
        rawModules: Map<String, IdeModuleSpec>,
        androidOnly: Boolean,
    ): Set<String> {
        val seen = HashSet<String>()
        val frontier = ArrayDeque<String>()
        val start = rawModules[startName] ?: return emptySet()
        // The first hop takes direct module dependencies whether or not they are exported. Later
        // hops take exported ones only.
        for (dep in start.dependencies) {
            if (dep !is IdeDependency.Module) continue
            val ms = rawModules[dep.name] ?: continue
            if (androidOnly && ms.android == null) continue
            // seen.add returns false on a repeat, so each module is queued at most once and
            // dependency cycles end. An unknown start name yields an empty set.
            if (seen.add(dep.name)) frontier.add(dep.name)
        }
        while (frontier.isNotEmpty()) {
            val ms = rawModules[frontier.removeFirst()] ?: continue
            for (dep in ms.dependencies) {
                if (dep !is IdeDependency.Module) continue
                if (!dep.exported) continue
                val leaf = rawModules[dep.name] ?: continue
                if (androidOnly && leaf.android == null) continue
                if (seen.add(dep.name)) frontier.add(dep.name)
            }
        }
        return seen
    }

    /**
     * Keys (`m:` for modules, `l:` for libraries) of everything exported along the dependency
     * chains that start at [id].
     */
    private fun exportedClosure(
        id: SoongModuleId,
        dependencies: Map<SoongModuleId, List<IdeDependency>>,
    ): Set<String> {
        val result = LinkedHashSet<String>()
        val queue = ArrayDeque(listOf(id))
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            val deps = dependencies[current].orEmpty()
            deps.forEach {
                when (it) {
                    IdeDependency.InheritedSdk -> {}
                    is IdeDependency.Library -> {
                        if (it.exported) result.add("l:${it.name}")
                    }

                    is IdeDependency.Module -> {
                        // A module is queued only the first time its key is added, so cycles end.
                        // Libraries are recorded but never expanded.
                        if (it.exported && result.add("m:${it.name}")) {
                            queue.add(SoongModuleId(it.name))
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Maps each spec name to the selected Soong modules that compile any of the source items
     * that spec holds.
     */
    private fun holders(
        selected: List<SoongModule>,
        specs: Map<String, IdeModuleSpec>,
    ): Map<String, Set<SoongModuleId>> {
        val ownerOfFile = HashMap<Path, String>()
        specs.values.forEach { spec ->
            val items = spec.sources.items()
            // When several specs list the same file, the spec visited last owns it.
            for (f in items) ownerOfFile[f] = spec.name
        }
        val result = HashMap<String, MutableSet<SoongModuleId>>()
        selected.forEach { sm ->
            val items = sm.sources.items()
            items.forEach {
                // getValue throws if a selected module compiles a file that no spec lists.
                val owner = ownerOfFile.getValue(it)
                result.getOrPut(owner) { HashSet<SoongModuleId>() }.add(sm.id)
            }
        }
        return result
    }

    /**
     * Iteratively marks every spec reachable from a production-rooted spec as production and
     * returns the remaining spec names as the test-rooted set.
     */
    private fun testRooted(
        specs: Map<String, IdeModuleSpec>,
        holders: Map<String, Set<SoongModuleId>>,
    ): Set<String> {
        val production = HashSet<String>()
        val roots = specs.values.filter { spec ->
            spec.soongModule?.let { isProduction(it) } == true || (holders[spec.name].orEmpty()).any {
                isProduction(it)
            }
        }
        val frontier = ArrayDeque(roots.map { it.name })
        while (frontier.isNotEmpty()) {
            val name = frontier.removeFirst()
            // A name already marked production is skipped, which keeps cycles from looping.
            if (!production.add(name)) continue
            // getValue throws if a dependency names a module missing from specs.
            specs.getValue(name).dependencies.filterIsInstance<IdeDependency.Module>()
                .forEach { dep ->
                    if (dep.name !in production) frontier.add(dep.name)
                }
        }
        return specs.keys - production
    }

    private fun kotlinFriends(
        spec: IdeModuleSpec,
        counted: List<SoongModuleId>,
        partsOf: Map<SoongModuleId, Set<String>>,
    ): List<String> = (counted
        .map { visible(partsOf, it) }
        .reduceOrNull { a, b -> a intersect b }.orEmpty()
        .filter { it != spec.name }.sorted())

    /** The analysis-affecting `kotlincflags` that every holding module has in common. */
    private fun kotlinCompilerFlags(counted: List<SoongModuleId>): List<String> {
        val perHolder = counted.map { id ->
            pairTwoTokenFlags(graph.modules.getValue(id).kotlincFlags)
                .filter { affectsAnalysis(it) }
        }
        // The order follows the first holder's flags. A flag must appear in every holder's list to
        // stay. With no holders the result is empty.
        val common = perHolder.reduceOrNull { acc, next -> acc.filter { it in next } }.orEmpty()
        return common.distinct()
    }

    /** Joins a flag that takes a separate value with the token that follows it. */
    private fun pairTwoTokenFlags(rawFlags: List<String>): List<String> {
        val trimmed = rawFlags.map { it.trim() }.filter { it.isNotEmpty() }
        val out = ArrayList<String>(trimmed.size)
        var i = 0
        while (i < trimmed.size) {
            val current = trimmed[i]
            // Flags that already carry a value (space, '=', ':') and the -J, -Werror and -nowarn
            // families never take the next token.
            val take = current.startsWith("-") &&
                !current.contains(' ') &&
                !current.contains('=') &&
                !current.contains(':') &&
                !current.startsWith("-J") &&
                !current.startsWith("-Werror") &&
                !current.startsWith("-nowarn")
            val next = trimmed.getOrNull(i + 1)
            // A following option or @argfile is not taken as a value. For example, ["-jvm-target",
            // "17", "-Xfoo=bar"] becomes ["-jvm-target 17", "-Xfoo=bar"]. A flag in last position
            // stays alone.
            if (!take || next == null || next.startsWith("-") || next.startsWith("@")) {
                out += current
                i += 1
            } else {
                out += "$current $next"
                i += 2
            }
        }
        return out
    }

  /**
   * Resolves the Kotlin compiler plugin jars for the [holders]: the in-tree jars built by their
   * `kotlin_plugin` deps, plus each holder's own kotlin-compiler-plugin jars. A holder's jar is
   * replaced by the in-tree jars of its producing module when that module builds any, else kept
   * if it exists under the build top and isn't already listed.
   *
   * Compose plugins are reduced to a single one. A Compose consumer left without a built
   * non-embeddable Compose plugin gets [PREBUILT_COMPOSE_COMPILER_PLUGIN_PATH] instead, when
   * that file exists under the build top.
   */
  private fun kotlinCompilerPlugins(holders: Set<SoongModuleId>): List<Path> {
    // Standalone `kotlin_plugin` dependencies of the holders; each can produce a built jar.
    val pluginModules = holders
      .flatMap { graph.modules.getValue(it).deps }
      .filter { it.kind == DepKind.PLUGIN && graph.module(it.target)?.type == KOTLIN_PLUGIN }
      .mapTo(linkedSetOf()) { it.target }
    // Insertion order follows dependency order, and a jar shared by several plugin modules is
    // listed once.
    val inTree = linkedSetOf<Path>()
    for (module in pluginModules) {
      // Empty results are memoised too, so a plugin module with no in-tree jars is queried only
      // once, whether it is reached here or through a holder's own jar.
      val jars = pluginJars.getOrPut(module) { queries.inTreePluginJars(module) }
      inTree += jars
    }
    // The holders' own kotlin-compiler-plugin jars.
    val direct = holders.flatMap { id ->
      graph.modules.getValue(id).kotlinPluginJars.flatMap { jar ->
        // Use the in-tree jars of the module that produced the jar, if it builds any.
        ArtifactClassifier.parse(jar.toString())?.producer
          ?.let { pluginJars.getOrPut(SoongModuleId(it)) { queries.inTreePluginJars(SoongModuleId(it)) } }
          ?.takeIf(List<Path>::isNotEmpty)
          ?: if (graph.buildTop.resolve(jar).isRegularFile() && jar !in inTree) listOf(jar) else emptyList()
      }
    }
    // distinct keeps first occurrences, so in-tree plugin jars come before the holders' own jars.
    var resolved = (inTree + direct).distinct()
    // Keep one Compose plugin: the first non-embeddable one that exists under the build top,
    // else the first non-embeddable one.
    val chosenRuntime = resolved.firstOrNull { isNonEmbeddableCompose(it) && graph.buildTop.resolve(it).isRegularFile() }
      ?: resolved.firstOrNull(::isNonEmbeddableCompose)
    // When no non-embeddable Compose plugin was found, chosenRuntime is null and every Compose
    // plugin is dropped here.
    resolved = resolved.filter { !isComposePlugin(it) || it == chosenRuntime }
    // A Compose consumer without a built non-embeddable Compose plugin gets the prebuilt one
    // in place of any other Compose plugin, when the prebuilt exists.
    val usesCompose = holders.any { id -> graph.module(id)?.let(queries::usesCompose) == true }
    // The prebuilt is used only if no listed non-embeddable Compose jar exists under the build
    // top, so one that is listed but not yet built still triggers the swap.
    if (usesCompose && resolved.none { isNonEmbeddableCompose(it) && graph.buildTop.resolve(it).isRegularFile() } && PREBUILT_COMPOSE_COMPILER_PLUGIN_PATH.let { graph.buildTop.resolve(it).isRegularFile() }) {
      // Any remaining Compose plugin is removed before the prebuilt is appended; distinct stops
      // the prebuilt from appearing twice.
      return (resolved.filterNot(::isComposePlugin) + PREBUILT_COMPOSE_COMPILER_PLUGIN_PATH).distinct()
    }
    return resolved
  }

  /** A kotlinc flag (starting with `-`) that starts with none of [NON_ANALYSIS_FLAG_PREFIXES]. */
  private fun affectsAnalysis(flag: String): Boolean =
    flag.startsWith("-") && NON_ANALYSIS_FLAG_PREFIXES.none(flag::startsWith)

  /**
   * Whether the module has Kotlin: a `.kt` file among the [IdeModuleSpec.sources] files or
   * generated files, or a holder module marked as having Kotlin.
   */
  private fun hasKotlin(spec: IdeModuleSpec, holders: Set<SoongModuleId>): Boolean =
    spec.sources.files.any { it.extension == "kt" } ||
      spec.sources.generatedFiles.any { it.path.extension == "kt" } ||
      holders.any { graph.module(it)?.hasKotlin == true }

  /**
   * The root modules: every module of [SOURCE_KINDS] under the include dirs that has content
   * and is a source module, plus each explicitly included module.
   */
  private fun roots(): List<SoongModuleId> {
    // A linked set keeps discovery order and stops a module found both under the include dirs and
    // by name from appearing twice.
    val roots = linkedSetOf<SoongModuleId>()
    for (module in graph.modules.values) {
      if (
        module.kind in SOURCE_KINDS &&
        module.isUnderInclude() && module.hasContent() && module.isSourceModule()
      ) {
        roots += module.id
      }
    }
    // An included module of a source kind is a root itself when it is a source module; any
    // other included module contributes the modules its library dependencies expand to.
    for (requested in selection.includeModules) {
      // Unknown module names in the selection are skipped silently.
      val resolved = graph.module(SoongModuleId(requested)) ?: continue
      if (resolved.kind in SOURCE_KINDS) {
        if (resolved.isSourceModule()) {
          roots += resolved.id
        }
        // A source-kind module that is not a source module is neither a root nor expanded.
        continue
      }
      val entries = ArrayList<Entry>()
      // Each requested module gets fresh stack and visited sets, so one expansion never hides
      // modules from another.
      expand(resolved.id, DepKind.LIB, false, isForHost(resolved), HashSet(), HashSet(), entries)
      // Entries without a module add nothing, and modules already present stay in their first
      // position.
      entries.mapNotNullTo(roots) { it.module }
    }
    return roots.toList()
  }

  private fun SoongModule.isUnder(dirs: Collection<Path>) = dirs.any { dir -> paths.any { it.isUnder(dir) } }

  /** Whether the module lies under the selected include dirs. */
  internal fun SoongModule.isUnderInclude(): Boolean = id in underInclude

  private fun SoongModule.isSourceModule(): Boolean = id !in notSource

  /**
   * Synthetic modules are never excluded, even when listed by name or located under an excluded
   * dir.
   */
  private fun SoongModule.isExcluded(): Boolean =
    !isSynthetic && (id.value in selection.excludeModules || isUnder(selection.excludeDirs))

  /**
   * The flag is matched after trimming. It only counts for modules outside the selection.
   */
  private fun SoongModule.isMultiplatformDependency() =
    kotlincFlags.any { it.trim() == MULTIPLATFORM_FLAG } && !isUnderInclude() && id.value !in selection.includeModules

  /** True when the module has source files, resource dirs or resource zips, or is an app
   *  with static libs. */
  private fun SoongModule.hasContent(): Boolean =
    sources.files.isNotEmpty() || sources.resourceDirs.isNotEmpty() || sources.resourceZips.isNotEmpty() ||
      (queries.projectType(this) == AndroidProjectType.APP && staticLibs.isNotEmpty())

  /**
   * Stubs-only means no own content, no generated files, and only stubs srcjars, with at least one
   * present.
   */
  private fun isStubsOnly(module: SoongModule): Boolean =
    !module.hasContent() &&
      module.sources.generatedFiles.isEmpty() &&
      module.sources.srcJars.isNotEmpty() &&
      module.sources.srcJars.all { it.kind == ArtifactKind.STUBS_SRCJAR }

  private data class Entry(
    val target: Target,
    val exported: Boolean,
    val front: Boolean = false,
    val library: LibraryKey? = null,
  ) {
    val module: SoongModuleId?
      get() = target.owner
  }

  private fun entries(
    x: SoongModule,
    libraries: MutableSet<LibraryKey>,
  ): List<Entry> {
    val forHost = isForHost(x)
    val raw = ArrayList<Entry>()
    aaptEntries(x, forHost, raw)
    val hasOwnSdkJars = !forHost && x.outputs.sdkJars.isNotEmpty()
    if (hasOwnSdkJars) {
      raw.add(libraryEntry(x, LibraryKind.SDK, false, false, true))
    }
    val exportsStatics = x.exportsStaticLibs
    val visited = HashSet<Visit>()
    for (dep in x.deps) {
      // When the module brings its own SDK jars, sdk_-prefixed or synthetic SDK deps are skipped,
      // and the SDK entry added above is used instead.
      if (hasOwnSdkJars && dep.kind == DepKind.SDK) {
        if (dep.target.value.startsWith("sdk_")) continue
        if (graph.module(dep.target)?.isSynthetic == true) continue
      }
      val exported =
        dep.kind == DepKind.STATIC_LIB &&
          (exportsStatics || dep.target in x.exportedStaticLibs)
      expand(dep.target, dep.kind, exported, forHost, hashSetOf(x.id), visited, raw)
    }
    // Keys are recorded before deduplication, so libraries from dropped duplicate entries are
    // still registered.
    for (entry in raw) entry.library?.let(libraries::add)
    val byTarget = LinkedHashMap<Target, Entry>()
    for (entry in raw) {
      // Entries pointing back at the module itself are dropped.
      if (entry.module != null && entry.module == x.id) continue
      val existing = byTarget[entry.target]
      // Duplicate targets keep the first entry's position and front flag, but exported is OR-ed
      // across all occurrences.
      byTarget[entry.target] =
        existing?.copy(exported = existing.exported || entry.exported) ?: entry
    }
    val front = ArrayList<Entry>()
    val back = ArrayList<Entry>()
    // Front entries, such as R jars and the module's own SDK jars, go ahead of all others, and
    // each group keeps its discovery order.
    for (entry in byTarget.values) if (entry.front) front.add(entry) else back.add(entry)
    return front + back
  }

  private fun aaptEntries(
    x: SoongModule,
    forHost: Boolean,
    out: MutableList<Entry>,
  ) {
    if (x.outputs.rJars.isEmpty()) return
    // The R jar is exported only from apps.
    out.add(libraryEntry(x, LibraryKind.R, forHost, x.kind == ModuleKind.ANDROID_APP, true))
    if (x.kind != ModuleKind.ANDROID_LIBRARY) return
    for (dep in x.deps) {
      if (dep.kind == DepKind.SDK ||
        dep.kind == DepKind.PLUGIN ||
        dep.kind == DepKind.SOURCE_PROVIDER
      ) {
        continue
      }
      // Android libraries also pull in the R jars of every module in each non-SDK dep's android
      // static closure.
      for (id in queries.androidStaticClosure(dep.target)) {
        val android = graph.modules.getValue(id)
        if (android.outputs.rJars.isNotEmpty()) {
          out.add(libraryEntry(android, LibraryKind.R, forHost, false, true))
        }
      }
    }
  }

  private fun expand(
    targetId: SoongModuleId,
    kind: DepKind,
    exported: Boolean,
    forHost: Boolean,
    stack: MutableSet<SoongModuleId>,
    visited: MutableSet<Visit>,
    out: MutableList<Entry>,
  ) {
    if (kind == DepKind.SOURCE_PROVIDER || kind == DepKind.PLUGIN) return
    val target = graph.module(targetId) ?: return
    // Device modules skip host-only targets, except converters, which may switch sides by their
    // type.
    if (!forHost && target.outputs.isHostOnly && target.kind != ModuleKind.CONVERTER) return
    // The stack holds the modules on the current expansion path, starting with the root module. It
    // stops cycles through aggregators, prebuilts and converters.
    if (targetId in stack) return
    val sdk = kind == DepKind.SDK
    // SDK dependencies are never re-exported.
    val export = exported && !sdk
    // The key includes the sdk, export and host flags, so one target reached in a different role
    // is expanded again, while a repeat of the same role is skipped.
    if (!visited.add(Visit(targetId, sdk, export, forHost))) return
    when (target.kind) {
      ModuleKind.IGNORED,
      ModuleKind.PLUGIN,
      ModuleKind.SOURCE_PROVIDER,
      -> {
        return
      }
      ModuleKind.ANDROID_APP,
      ModuleKind.ANDROID_LIBRARY,
      ModuleKind.JAVA_LIBRARY,
      ModuleKind.AIDL_JAVA,
      -> {
        if (!target.isSourceModule()) {
          expandAsLibrary(out, target, forHost, export, sdk, LibraryKind.HEADER)
        } else if (isStubsOnly(target)) {
          expandAsLibrary(out, target, forHost, export, sdk, LibraryKind.CLASS_JAR)
        } else if (sdk &&
          !target.isUnderInclude() &&
          target.id.value !in selection.includeModules
        ) {
          expandAsLibrary(out, target, forHost, export, sdk, LibraryKind.HEADER)
        } else {
          // A module with jarjar rules is never exported as a module dependency. Its header jar is
          // added next to it.
          out += Entry(Target.Module(targetId), export && !target.hasJarjarRules, sdk)
          if (target.hasJarjarRules) {
            expandAsLibrary(out, target, forHost, export, sdk, LibraryKind.HEADER)
          }
        }
      }
      ModuleKind.AGGREGATOR -> {
        val statics = target.staticLibs.mapNotNull { graph.module(it) }
        // One unresolved static, or one API library static, makes the whole aggregator a single
        // class jar.
        if (target.unresolvedStaticLibs.isNotEmpty() ||
          statics.any { it.kind == ModuleKind.API_LIBRARY }
        ) {
          expandAsLibrary(out, target, forHost, export, sdk, LibraryKind.CLASS_JAR)
        } else {
          // Aggregators mixing host and device modules only expand the side matching forHost.
          val mixed = statics.any(::isHostOnlyType) && statics.any { !isHostOnlyType(it) }
          stack.add(targetId)
          for (static in statics) {
            // In a mixed aggregator, host expansion skips device-only statics and device expansion
            // skips host-only statics.
            if (mixed && if (forHost) isDeviceOnlyType(static) else isHostOnlyType(static)) {
              continue
            }
            expand(
              static.id,
              if (sdk) DepKind.SDK else DepKind.STATIC_LIB,
              export,
              forHost,
              stack,
              visited,
              out,
            )
          }
          stack.remove(targetId)
        }
      }
      ModuleKind.API_LIBRARY,
      ModuleKind.GENRULE_JAR,
      ModuleKind.SDK_LIBRARY,
      ModuleKind.SDK_STUB,
      -> {
        expandAsLibrary(out, target, forHost, export, sdk, LibraryKind.CLASS_JAR)
      }
      ModuleKind.PREBUILT -> {
        expandAsLibrary(out, target, forHost, export, sdk, LibraryKind.PREBUILT)
        if (hasSeparateStatics(target)) {
          val staticKind = if (sdk) DepKind.SDK else DepKind.STATIC_LIB
          stack.add(targetId)
          for (static in target.staticLibs) {
            expand(static, staticKind, export, forHost, stack, visited, out)
          }
          stack.remove(targetId)
        }
      }
      ModuleKind.CONVERTER,
      ModuleKind.SYSTEM_MODULES,
      -> {
        // java_host_for_device expands its deps as host, and java_device_for_host expands them as
        // device.
        val targetForHost =
          when (target.type) {
            "java_host_for_device" -> true
            "java_device_for_host" -> false
            else -> forHost
          }
        stack.add(targetId)
        for (dep in target.deps) {
          // java_genrule_combiner deps that are genrule jars are skipped.
          if (target.type == "java_genrule_combiner") {
            if (graph.module(dep.target)?.kind == ModuleKind.GENRULE_JAR) continue
          }
          // Deps of system modules always count as SDK deps.
          val nestedKind = if (target.kind == ModuleKind.SYSTEM_MODULES) DepKind.SDK else kind
          expand(dep.target, nestedKind, export, targetForHost, stack, visited, out)
        }
        stack.remove(targetId)
      }
    }
  }

  private fun hasSeparateStatics(module: SoongModule): Boolean =
    (
      isAarImport(module) ||
        (isPlainJavaImport(module) && module.staticLibs.isNotEmpty())
    ) && module.unresolvedStaticLibs.isEmpty()

  private fun isPlainJavaImport(module: SoongModule): Boolean =
    module.type.startsWith("java_import") &&
      !module.hasJarjarRules &&
      module.outputs.classJars.values.none {
        it.kind == ArtifactKind.JETIFIED_JAR
      }

  private fun localHeaderJars(
    module: SoongModule,
    forHost: Boolean,
  ): List<Artifact> = queries.localHeaderJars(module, forHost)

  private fun aarClassesJar(combined: Artifact): Artifact =
    if (combined.kind == ArtifactKind.COMBINED_JAR && combined.path.parent?.name == "combined") {
      combined.copy(
        path = combined.path.parent.resolveSibling("aar").resolve(combined.path.fileName),
        kind = ArtifactKind.AAR_CLASSES_JAR,
      )
    } else {
      combined
    }

  private fun isForHost(module: SoongModule): Boolean =
    module.outputs.isHostOnly || isHostOnlyType(module)

  private fun isHostOnlyType(module: SoongModule): Boolean =
    module.type.endsWith("_host") || module.type == "java_device_for_host"

  private fun isDeviceOnlyType(module: SoongModule): Boolean =
    module.type == "java_host_for_device" || module.type.startsWith("android_")

  private fun libraryEntry(
    owner: SoongModule,
    kind: LibraryKind,
    forHost: Boolean,
    exported: Boolean,
    front: Boolean,
  ): Entry {
    val library = LibraryKey(owner.id, kind, forHost)
    return Entry(Target.Library(libraryName(library)), exported, front, library)
  }

  private fun library(
    owner: SoongModule,
    kind: LibraryKind,
    forHost: Boolean,
  ): String = library(LibraryKey(owner.id, kind, forHost))

  @androidx.compose.runtime.internal.StabilityInferred(parameters = 0)
  private sealed interface Target {
    val owner: SoongModuleId?

    @androidx.compose.runtime.internal.StabilityInferred(parameters = 0)
    data class Module internal constructor(
      override val owner: SoongModuleId,
    ) : Target

    @androidx.compose.runtime.internal.StabilityInferred(parameters = 0)
    data class Library internal constructor(
      val library: String,
    ) : Target {
      override val owner: Nothing?
        get() = null
    }
  }

  private data class LibraryKey(
    val module: SoongModuleId,
    val kind: LibraryKind,
    val forHost: Boolean,
  )

  private data class Visit(
    val target: SoongModuleId,
    val sdk: Boolean,
    val exported: Boolean,
    val forHost: Boolean,
  )

  private fun library(key: LibraryKey): String {
    val name = libraryName(key)
    libraries.getOrPut(name) {
      val (id, kind, forHost) = key
      val owner = graph.modules.getValue(id)
      // SDK libraries are owned by an id equal to their name, so modules listing the same SDK jar
      // file names share one spec.
      val specOwner = if (kind == LibraryKind.SDK) SoongModuleId(name) else owner.id
      val classes = classes(owner, kind, forHost, specOwner)
      val importedAars =
        if (kind == LibraryKind.PREBUILT) owner.outputs.importedAars else emptyList()
      IdeLibrarySpec(
        name,
        kind,
        specOwner,
        classes,
        sources(owner, kind),
        prebuiltClasses(owner, kind, classes),
        importedAars,
      )
    }
    return name
  }

  /**
   * Host libraries get an `@host` suffix when their classes differ from the target variant's
   * classes, so both variants can be registered side by side.
   */
  private fun libraryName(key: LibraryKey): String =
    libraryNames
      .getOrPut(key) {
        val owner = graph.modules.getValue(key.module)
        val base =
          when (key.kind) {
            // Only file names count: jars a.jar and b.jar give "soong:sdk:a.jar+b.jar", whatever
            // their directories.
            LibraryKind.SDK -> "soong:sdk:" + owner.outputs.sdkJars.joinToString("+") { it.name }
            LibraryKind.R -> "soong:" + owner.id + ".R"
            LibraryKind.HEADER -> "soong:" + owner.id + ".header"
            LibraryKind.LOCAL_HEADER ->
              if (key.forHost) {
                // A target module with host outputs gets an "@host" local header; a host-only
                // module gets ".host.local-header".
                if (!isForHost(owner) && owner.outputs.hostOutputs != null)
                  "soong:" + owner.id + ".local-header@host"
                else "soong:" + owner.id + ".host.local-header"
              } else {
                "soong:" + owner.id + ".local-header"
              }
            LibraryKind.PREBUILT,
            LibraryKind.CLASS_JAR -> "soong:" + owner.id
          }
        // LOCAL_HEADER names already encode the variant; other kinds get "@host" only when host
        // and target classes differ, so identical variants share one name.
        if (
          key.kind == LibraryKind.LOCAL_HEADER ||
            !key.forHost ||
            classes(owner, key.kind, true) == classes(owner, key.kind, false)
        ) {
          base
        } else {
          "$base@host"
        }
      }

  /**
   * Stub jars for source-less class or header libraries whose classes all live outside the build
   * output directory.
   */
  private fun prebuiltClasses(
    owner: SoongModule,
    kind: LibraryKind,
    classes: List<Artifact>,
  ): List<Path> =
    if (
      (kind != LibraryKind.CLASS_JAR && kind != LibraryKind.HEADER) || owner.sources.files.isNotEmpty()
    )
      emptyList()
    else if (
      classes.isEmpty() || classes.any { it.path.startsWith(OUT_PATH) }
    )
      /**
       * Stubs only when there are classes and none come from the build output directory.
       */
      emptyList()
    else NameResolver.prebuiltStubJars(owner.id.value)

  /** Source jars found for the imported jars and AARs of a prebuilt library. */
  private fun sources(owner: SoongModule, kind: LibraryKind): List<Path> =
    if (kind != LibraryKind.PREBUILT || sourceJars == null) emptyList()
    else
      (owner.outputs.importedJars + owner.outputs.importedAars).flatMap {
        // Jars and AARs may map to the same source jar.
        sourceJars.sourceJarsOf(it)
      }.distinct()

  /** The class jars of library [kind] for [owner], falling back to its imported jars. */
  private fun classes(
    owner: SoongModule,
    kind: LibraryKind,
    forHost: Boolean,
    libOwner: SoongModuleId = owner.id,
  ): List<Artifact> {
    val outputs = owner.outputs
    val jarArtifacts =
      outputs.importedJars.map { Artifact(it, ArtifactKind.PREBUILT_JAR, owner.id, null) }
    return when (kind) {
      LibraryKind.R -> listOfNotNull(outputs.rJar(forHost))
      LibraryKind.HEADER,
      LibraryKind.CLASS_JAR ->
        outputs.classJar(forHost)?.let { listOf(it) }
          ?: localHeaderJars(owner, forHost).ifEmpty { jarArtifacts }
      LibraryKind.LOCAL_HEADER -> localHeaderJars(owner, forHost)
      LibraryKind.SDK -> outputs.sdkJars.map { Artifact(it, ArtifactKind.PREBUILT_JAR, libOwner, null) }
      LibraryKind.PREBUILT ->
        when {
          owner.isSynthetic -> jarArtifacts
          // A plain jar import uses its imported jars directly when there is one jar or separate
          // statics.
          isPlainJavaImport(owner) && (jarArtifacts.size == 1 || hasSeparateStatics(owner)) ->
            jarArtifacts
          hasSeparateStatics(owner) ->
            outputs.classJar(forHost)?.let { listOf(aarClassesJar(it)) } ?: jarArtifacts
          else -> outputs.classJar(forHost)?.let { listOf(it) } ?: jarArtifacts
        }
    }
  }

  /** Modules reachable from non-test modules through their entries. */
  private fun productionRooted(entries: Map<SoongModuleId, List<Entry>>): Set<SoongModuleId> {
    val production = LinkedHashSet<SoongModuleId>()
    // Test modules join only when reachable from a non-test module.
    val queue = ArrayDeque(entries.keys.filterNot { graph.modules.getValue(it).isTest })
    while (queue.isNotEmpty()) {
      val id = queue.removeFirst()
      if (production.add(id)) {
        entries[id].orEmpty().mapNotNullTo(queue) { entry ->
          entry.module?.takeIf { it !in production }
        }
      }
    }
    return production
  }

  private fun dependencies(x: SoongModule, entries: List<Entry>): List<IdeDependency> {
    // Two extra slots for InheritedSdk and the module's own header library.
    val extensions = ArrayList<IdeDependency>(entries.size + 2)
    val forHost = isForHost(x)
    entries.forEach { entry ->
      extensions +=
        when (val target = entry.target) {
          is Target.Module -> {
            val libOwner = graph.module(target.owner)
            // Host consumers of a module with annotation processors depend on its header jar.
            if (forHost && libOwner != null && libOwner.plugins.isNotEmpty() &&
                !libOwner.outputs.isHostOnly &&
                libOwner.outputs.hostOutputs != null) {
              // Jarjar rules or no local header jars force the full header jar.
              val kind = if (libOwner.hasJarjarRules ||
                  localHeaderJars(libOwner, true).isEmpty()) LibraryKind.HEADER
                else LibraryKind.LOCAL_HEADER
              IdeDependency.Library(library(libOwner, kind, true), entry.exported)
            } else {
              IdeDependency.Module(target.owner.value, entry.exported, false)
            }
          }
          is Target.Library -> IdeDependency.Library(target.library, entry.exported)
        }
    }
    // The inherited SDK always follows every entry dependency.
    extensions += IdeDependency.InheritedSdk
    // A module with plugins that produced no processor srcjar for this variant depends on its own
    // header library, exported to its consumers.
    if (x.plugins.isNotEmpty() && x.sources.srcJars.none { it.producer == x.id && it.kind in PROCESSOR_SRCJARS &&
            (it.variant == null || it.variant?.isHost == forHost) }) {
      val kind = if (x.hasJarjarRules || localHeaderJars(x, forHost).isEmpty()) {
        LibraryKind.HEADER
      } else {
        LibraryKind.LOCAL_HEADER
      }
      extensions += IdeDependency.Library(library(x, kind, forHost), true)
    }
    return extensions
  }

  private fun expandResDir(
    resDir: Path,
  ): List<Path> =
    // Relative inputs are anchored at the build top for expansion and made relative again after.
    (if (resDir.isAbsolute) resDir else graph.buildTop.resolve(resDir)).let(FlaggedResDirs::expand)
      .lowToHigh().map { dir ->
        if (dir.startsWith(graph.buildTop)) graph.buildTop.relativize(dir) else dir
      }

  /**
   * Returns the first instance stored for an equal path, so equal paths share one object.
   */
  private fun canonical(path: Path, pathCache: ConcurrentHashMap<Path, Path>): Path =
    pathCache.putIfAbsent(path, path) ?: path

  private fun canonicalPaths(paths: List<Path>, pathCache: ConcurrentHashMap<Path, Path>): List<Path> =
    paths.map { canonical(it, pathCache) }

  // The helpers above and below under the other names and call forms the callers use.
  private fun canonicalPath(path: Path, pathCache: ConcurrentHashMap<Path, Path>): Path = canonical(path, pathCache)

  @JvmName("canonicalOf") private fun Path.canonical(pathCache: ConcurrentHashMap<Path, Path>): Path = canonical(this, pathCache)

  @JvmName("canonicalPathsOf") private fun List<Path>.canonicalPaths(pathCache: ConcurrentHashMap<Path, Path>): List<Path> = canonicalPaths(this, pathCache)

  private fun canonicalJarCandidates(
    candidates: JarCandidates,
    jarCandidatesCache: ConcurrentHashMap<JarCandidates, JarCandidates>,
    pathCache: ConcurrentHashMap<Path, Path>,
  ): JarCandidates = candidates.canonical(jarCandidatesCache, pathCache)

  private fun canonicalSourceUnit(unit: RenderSourceUnit, pathCache: ConcurrentHashMap<Path, Path>): RenderSourceUnit =
    unit.canonical(pathCache)

  // Canonicalizes every path of the candidates and interns the result, so equal
  // candidates share one instance.
  private fun JarCandidates.canonical(
    jarCandidatesCache: ConcurrentHashMap<JarCandidates, JarCandidates>,
    pathCache: ConcurrentHashMap<Path, Path>,
  ): JarCandidates {
    val canonicalStages = stages.map { it.canonicalPaths(pathCache) }
    val canonicalOwnLocalJars = ownLocalJars.canonicalPaths(pathCache)
    val canonicalAars = aars.canonicalPaths(pathCache)
    val canonicalHeaderJars = headerJars.canonicalPaths(pathCache)
    val candidate =
      copy(
        stages = canonicalStages,
        ownLocalJars = canonicalOwnLocalJars,
        aars = canonicalAars,
        headerJars = canonicalHeaderJars,
      )
    // putIfAbsent returns the instance already stored for an equal key, so the first interned copy
    // wins and later equal candidates are dropped in favour of it.
    return jarCandidatesCache.putIfAbsent(candidate, candidate) ?: candidate
  }

  /**
   * Fallback keys are canonicalized too; if two keys canonicalize to the same path, associate
   * keeps the last one.
   */
  private fun RenderSourceUnit.canonical(pathCache: ConcurrentHashMap<Path, Path>): RenderSourceUnit =
    copy(
      sources = sources.canonicalPaths(pathCache),
      generatedSources = generatedSources.canonicalPaths(pathCache),
      srcJars = srcJars.canonicalPaths(pathCache),
      compileRJar = compileRJar?.canonical(pathCache),
      resourceDirs = resourceDirs.canonicalPaths(pathCache),
      resourceZips = resourceZips.canonicalPaths(pathCache),
      jarjarRules = jarjarRules.canonicalPaths(pathCache),
      kotlinPluginJars = kotlinPluginJars.canonicalPaths(pathCache),
      kotlinPluginFallbacks =
        kotlinPluginFallbacks.entries.associate { (k, v) ->
          k.canonical(pathCache) to v.canonicalPaths(pathCache)
        },
    )

  /**
   * Throws if id is not in the graph.
   */
  private fun isProduction(id: SoongModuleId): Boolean = !graph.modules.getValue(id).isTest

  // The module's own parts plus the parts of every module it is associated with.
  private fun visible(
    partsOf: Map<SoongModuleId, Set<String>>,
    id: SoongModuleId,
  ): Set<String> =
    partsOf[id].orEmpty() +
      graph.modules.getValue(id).associates.flatMap { partsOf[it].orEmpty() }

  private fun isComposePlugin(jar: Path): Boolean = COMPOSE_COMPILER_PLUGIN in jar.toString()

  /**
   * "compose" is matched case-sensitively, while "embeddable" is matched case-insensitively.
   */
  private fun isNonEmbeddableCompose(jar: Path): Boolean =
    isComposePlugin(jar) && !jar.toString().lowercase().contains("embeddable")

  private fun expandAsLibrary(
    out: MutableList<Entry>,
    target: SoongModule,
    forHost: Boolean,
    export: Boolean,
    sdk: Boolean,
    libraryKind: LibraryKind,
  ) {
    out += libraryEntry(target, libraryKind, forHost, export, sdk)
  }

  private fun mapModule(module: SoongModule): Pair<List<Entry>, Set<LibraryKey>> {
    val keys = LinkedHashSet<LibraryKey>()
    // The keys set is filled while entries runs and returned in insertion order.
    return entries(module, keys) to keys
  }

  private fun renderPlan(
    jarCandidatesCache: ConcurrentHashMap<JarCandidates, JarCandidates>,
    pathCache: ConcurrentHashMap<Path, Path>,
    spec: IdeModuleSpec,
  ): Pair<SoongModuleId, RenderPlan> {
    // Throws if the spec has no Soong module.
    val id = spec.soongModule!!
    val plan = SoongRenderResolver.plan(graph, queries, id, ::manifestPackage)
    return id to canonicalize(plan, jarCandidatesCache, pathCache)
  }

  // Manifest paths are relative to the build top.
  private fun readManifest(it: Path) = Optional.ofNullable(ManifestReader.read(graph.buildTop.resolve(it)))

  private fun pathName(it: Path): CharSequence = it.toString()

  private data class FoldedResOwner(
      val resDirs: List<Path>,
      val resZips: List<Path>,
  )

  /**
   * Zips and folded owners default to empty, so callers without them can omit both.
   */
  private data class ResourceClosure(
      val modules: List<String>,
      val aars: List<IdeAar>,
      val extraResDirs: List<Path>,
      val extraAssetDirs: List<Path>,
      val extraResZips: List<Path> = emptyList(),
      val foldedOwners: List<FoldedResOwner> = emptyList(),
  )
}
