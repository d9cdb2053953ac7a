package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.graph.ArtifactClassifier
import com.android.tools.asfp.soong.graph.DepKind
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModule
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.isUnder
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

// This file shows part of the PerModuleProjectMapper class: the logic that picks Kotlin
// compiler plugin jars for a set of modules, and the checks that decide which modules are
// roots, lie under a directory, or use Kotlin.
// Members used here but declared in other parts:
//   private fun expand(targetId: SoongModuleId, kind: DepKind, exported: Boolean, forHost: Boolean, stack: MutableSet<SoongModuleId>, visited: MutableSet<Visit>, out: MutableList<Entry>)
//   private fun isForHost(module: SoongModule): Boolean
//   private fun isComposePlugin(jar: Path): Boolean
//   private fun isNonEmbeddableCompose(jar: Path): Boolean
//   private class Entry
//   companion: SOURCE_KINDS: Set<ModuleKind>, NON_ANALYSIS_FLAG_PREFIXES: List<String>,
//              PREBUILT_COMPOSE_COMPILER_PLUGIN_PATH: Path
class PerModuleProjectMapper(
  private val graph: SoongModuleGraph,
  private val selection: ProjectSelection = ProjectSelection(),
) {
  private val queries = SoongGraphQueries(graph)

  // Precomputed lookups behind the per-module filter predicates.
  private val underInclude: Set<SoongModuleId> =
    graph.modules.values
      .filter { module -> module.paths.any { path -> selection.includeDirs.any { dir -> path.isUnder(dir) } } }
      .map(SoongModule::id)
      .toSet()
  /**
   * A module under several not-source dirs is collected once per dir; toSet merges the repeats.
   */
  private val notSource: Set<SoongModuleId> = selection.notSourceDirs
    .flatMap { dir -> graph.modules.values.filter { it.paths.any { path -> path.isUnder(dir) } } }
    .map(SoongModule::id)
    .toSet()

  // Memoised in-tree compiler-plugin jars per plugin module (empty when it builds none).
  private val pluginJars = hashMapOf<SoongModuleId, List<Path>>()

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
      .filter { it.kind == DepKind.PLUGIN && graph.module(it.target)?.type == "kotlin_plugin" }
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
    kotlincFlags.any { it.trim() == "-Xmulti-platform" } && !isUnderInclude() && id.value !in selection.includeModules

  /** True when the module has source files, resource dirs or resource zips, or is an app
   *  with static libs. */
  private fun SoongModule.hasContent(): Boolean =
    sources.files.isNotEmpty() || sources.resourceDirs.isNotEmpty() || sources.resourceZips.isNotEmpty() ||
      (queries.projectType(this) == AndroidProjectType.APP && staticLibs.isNotEmpty())
}
