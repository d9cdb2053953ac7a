package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.Artifact
import com.android.tools.asfp.soong.graph.DepKind
import com.android.tools.asfp.soong.graph.ModuleKind
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModule
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.graph.SourceSet
import java.nio.file.Path
import java.util.BitSet

/** All source-bearing items ([SourceSet.files] ∪ generated ∪ srcJars). */
internal fun SourceSet.items(): List<Path> = files + generatedFiles.map { it.path } + srcJars.map { it.path }

/** All source-bearing items of a module's [IdeSources]. */
internal fun IdeSources.items(): List<Path> = files + generatedFiles.map { it.path } + srcJars.map { it.path }

/**
 * Partitions the sources of the selected [modules]. A module whose items equal or are a proper
 * subset of another kept module's items becomes a [Thin] module merged into it. The remaining items
 * are private to their single owner, or grouped into a [SharedAtom] per exact set of owners.
 */
class SharedSourcePartition(
  private val graph: SoongModuleGraph,
  private val modules: List<SoongModule>,
  private val isUnderInclude: (SoongModule) -> Boolean,
  private val productionRooted: Set<SoongModuleId>,
  // Part of the equivalence for merging modules with identical items.
  private val exportedClosure: (SoongModuleId) -> Set<String>,
) {

  /** A source-bearing atom several selected modules share. */
  data class SharedAtom(
    val name: String,
    val members: List<SoongModuleId>,
    val representative: SoongModuleId, // the member chosen to represent the atom
    val sources: IdeSources,
  )

  /** A module merged into another selected module. */
  data class Thin(
    // The module this one is merged into.
    val target: SoongModuleId,
    /** Whether the module is still exported to other modules. */
    val exported: Boolean,
  )

  class Result(
    val thin: Map<SoongModuleId, Thin>,
    val privateSources: Map<SoongModuleId, IdeSources>,
    val sharedAtoms: List<SharedAtom>,
  )

  private val queries = SoongGraphQueries(graph)

  /**
   * Reads selected only when comparing, after construction, so declaring selected further down is
   * fine. The id key makes the order total, so merges and representatives are deterministic.
   */
  private val rank: Comparator<SoongModuleId> =
    compareBy<SoongModule>(
        { !isUnderInclude(it) }, // modules under the include first
        { it.isTest },
        { isHost(it) },
        { -it.sources.files.size }, // richest first; the id is a total tie-break
        { it.id },
      )
      .let { byModule ->
        Comparator<SoongModuleId> { a, b -> byModule.compare(selected.getValue(a), selected.getValue(b)) }
      }

  /**
   * Identical merges run first because the subset pass skips their targets and needs their thin
   * entries.
   */
  fun compute(): Result {
    val thin = LinkedHashMap<SoongModuleId, Thin>()
    identicalMerges(thin)
    subsetMerges(thin)

    val privateItems = HashMap<SoongModuleId, MutableList<Path>>()
    val atoms = LinkedHashMap<List<SoongModuleId>, MutableList<Path>>() // ordered: deterministic
    for ((item, itemListers) in listers) {
      val id =
        itemListers.singleOrNull()?.takeIf { it !in thin } // a single kept lister: private
      if (id != null) {
        privateItems.getOrPut(id) { ArrayList() }.add(item)
        continue
      }
      // Sorted so the same set of owners always gives the same atom key, whatever order the
      // listers were collected in.
      val owners = itemListers.filterNot { it in thin }.sorted()
      // Holds by construction: a thin target is never itself thin, so at least one lister of each
      // item is kept.
      check(owners.isNotEmpty()) { "$item is listed only by thin modules" }
      // A lone owner here means the other listers were all thinned, so the item becomes private to
      // the one kept module.
      if (owners.size == 1) {
        privateItems.getOrPut(owners[0]) { ArrayList() }.add(item)
      } else atoms.getOrPut(owners) { ArrayList() }.add(item)
    }

    // Every selected module gets an entry. Thin modules and modules without private items get an
    // empty IdeSources.
    val privateSources =
      modules
        .associate { it.id to (privateItems[it.id]?.let(::sourcesOf) ?: IdeSources()) }
        .toMutableMap()
    val shared = atoms.map { (owners, ownerItems) -> owners to ownerItems }

    // Android members first, then the smallest classpath, then [rank].
    val representativeRank =
      compareBy<SoongModuleId> { !queries.isAndroid(selected.getValue(it)) }
        .thenBy { soongClasspathSize(it) }
        .then(rank)
    val representatives =
      shared.associate { (owners, _) ->
        // Members whose header jar another member overrides are only chosen if nothing else is left.
        val overridden = owners.mapNotNullTo(HashSet()) { id -> graph.module(id)?.headerJarOverride }
        val candidates = owners.filterNot { it in overridden }.ifEmpty { owners }
        // owners has at least two members, so minWith always has a candidate.
        owners to candidates.minWith(representativeRank)
      }

    val names = HashMap<List<SoongModuleId>, String>()
    // Names are "shared:<representative>+<other members>", e.g. representative a with 3 members
    // gives "shared:a+2". Atoms that collide get "#1", "#2"… in order of their joined owner lists,
    // so names are stable.
    shared
      .groupBy { (owners, _) ->
        "shared:${representatives.getValue(owners)}+${owners.size - 1}"
      }
      .forEach { (base, group) ->
        if (group.size == 1) names[group.single().first] = base
        else
          group
            .sortedBy { (owners, _) -> owners.joinToString(",") }
            .forEachIndexed { index, (owners, _) -> names[owners] = "$base#${index + 1}" }
      }
    val sharedAtoms =
      shared
        .map { (owners, ownerItems) ->
          SharedAtom(
            name = names.getValue(owners),
            members = owners,
            representative = representatives.getValue(owners),
            sources = sourcesOf(ownerItems),
          )
        }
        .sortedBy { it.name }

    return Result(thin = thin, privateSources = privateSources, sharedAtoms = sharedAtoms)
  }

  private val selected = modules.associateBy { it.id }

  /** The module's partition items, in order. */
  private fun itemsOf(module: SoongModule): Set<Path> = module.sources.items().toCollection(LinkedHashSet())

  /** Reclassifies a set of paths as an [IdeSources] by recorded provenance (see [artifacts]). */
  private fun sourcesOf(paths: List<Path>): IdeSources {
    val files = mutableListOf<Path>()
    val generated = mutableListOf<Artifact>()
    val srcJars = mutableListOf<Artifact>()
    for (path in paths) {
      // A path with no recorded artifact is a plain source file.
      val artifact = artifacts[path]
      when {
        artifact == null -> files.add(path)
        artifact.path in srcJarPaths -> srcJars += artifact
        else -> generated += artifact
      }
    }
    return IdeSources(files, generated, srcJars)
  }

  /**
   * Provenance for the item paths: the generated file or srcjar artifact a path comes from. A path
   * without an entry is a source file; the first module listing an artifact wins.
   */
  private val artifacts: Map<Path, Artifact> =
    buildMap {
      for (module in modules)
        for (artifact in module.sources.generatedFiles + module.sources.srcJars)
          // With putIfAbsent, the first module in [modules] order supplies the artifact for a
          // shared path.
          putIfAbsent(artifact.path, artifact)
    }

  /** module → its partition items, precomputed once: a module's list depends only on the module. */
  private val items: Map<SoongModuleId, Set<Path>> = modules.associate { it.id to itemsOf(it) }

  /** item → the modules that list it: the transpose of [items]. */
  private val listers: Map<Path, MutableList<SoongModuleId>> =
    buildMap {
      for (module in modules)
        for (item in items.getValue(module.id)) getOrPut(item) { ArrayList(2) } += module.id
    }

  /** The paths of every module's srcjars, to tell them apart from other generated files. */
  private val srcJarPaths: Set<Path> by lazy {
    modules.flatMapTo(HashSet()) { m -> m.sources.srcJars.map { it.path } }
  }

  /**
   * Modules with identical items, identical exported closure and identical non-source content are
   * merged into the first of them by [rank], as exported thin modules.
   */
  private fun identicalMerges(thin: MutableMap<SoongModuleId, Thin>) {
    // Only modules with sources can merge.
    modules
      .filter { items.getValue(it.id).isNotEmpty() }
      .groupBy { items.getValue(it.id) }
      .values
      .filter { it.size >= 2 }
      .forEach { duplicates ->
        // Equal items; split further by exported closure and non-source content, then keep the
        // first of each class by rank.
        duplicates
          .map { it.id }
          .sortedWith(rank)
          .groupBy { id ->
            val module = selected.getValue(id)
            // Pair equality compares the closure set and the sorted content lists by value.
            exportedClosure(id) to nonSourceContent(module)
          }
          .forEach { (_, group) ->
            group.drop(1).forEach { id -> thin[id] = Thin(target = group.first(), exported = true) }
          }
      }
  }

  /**
   * A module without non-source content becomes thin when some other kept module (not thin) lists
   * a proper superset of its items. Modules that are already thin or merge targets are skipped;
   * larger modules are visited first, and the smallest compatible superset is chosen.
   */
  private fun subsetMerges(thin: MutableMap<SoongModuleId, Thin>) {
    // Excluding identical-merge targets keeps a target from being thinned itself.
    val mergeTargets = thin.values.mapTo(HashSet()) { it.target }
    val candidates =
      modules
        .filter { it.id !in thin && it.id !in mergeTargets && items.getValue(it.id).isNotEmpty() }
        .sortedWith(compareBy({ -items.getValue(it.id).size }, { it.id }))
    // Smallest superset first, then [rank] for equal sizes.
    val acceptable = compareBy<SoongModuleId> { items.getValue(it).size }.then(rank)
    for (module in candidates) {
      val own = items.getValue(module.id)
      // Every superset lists the module's first item.
      val superset =
        own.first().let { anchor ->
          listers.getValue(anchor).filter { other ->
            other != module.id &&
              other !in thin &&
              items.getValue(other).let { it.size > own.size && it.containsAll(own) }
          }
        }
      if (superset.isEmpty() || hasNonSourceContent(module)) continue
      val dependents = soongDependents(module.id)
      // Same production-rootedness; an Android module only merges into an Android one; a module with
      // Android resources only when it has dependents or the superset sees it.
      val compatibleSuperset =
        superset
          .filter { other ->
            module.id in productionRooted == (other in productionRooted) &&
              (!queries.isAndroid(module) || queries.isAndroid(selected.getValue(other))) &&
              (!hasAndroidResources(module) || dependents.isNotEmpty() || module.id in soongVisibleModules(other))
          }

      // The smallest superset that every dependent is or already sees.
      val thinTarget =
        compatibleSuperset.sortedWith(acceptable).firstOrNull { other ->
          dependents.all { it == other || other in soongVisibleModules(it) }
        } ?: continue
      // Exported only when other modules see this one and must still reach it through the target.
      thin[module.id] = Thin(target = thinTarget, exported = dependents.isNotEmpty())
    }
  }

  /**
   * The dependency targets a module compiles against: everything except [DepKind] SOURCE_PROVIDER
   * and PLUGIN edges, edges onto SOURCE_PROVIDER and PLUGIN modules, and self-edges.
   */
  private fun compileDeps(module: SoongModule): List<SoongModuleId> =
    module.deps
      .asSequence()
      .filter {
        // Self-edges are dropped so a module is not its own compile dependency.
        it.kind != DepKind.PLUGIN && it.kind != DepKind.SOURCE_PROVIDER && it.target != module.id
      }
      .filter {
        // An edge to a module the graph doesn't know has a null kind and is kept.
        val targetKind = graph.module(it.target)?.kind
        targetKind != ModuleKind.SOURCE_PROVIDER && targetKind != ModuleKind.PLUGIN
      }
      .map { it.target }
      .toList()

  private val staticClosures = HashMap<SoongModuleId, Set<SoongModuleId>>()

  /** The module's full static lib closure, itself included. */
  private fun staticClosure(id: SoongModuleId): Set<SoongModuleId> =
    staticClosures.getOrPut(id) {
      val result = LinkedHashSet<SoongModuleId>()
      val work = ArrayDeque(listOf(id))
      while (work.isNotEmpty()) {
        val current = work.removeFirst()
        // result.add also stops cycles. The start id is included even if the graph doesn't know
        // it.
        if (!result.add(current)) continue
        val moduleById = graph.module(current) ?: continue
        val passThrough =
          when {
            // Converter and system_modules modules pass on their compile deps.
            moduleById.kind == ModuleKind.CONVERTER -> compileDeps(moduleById)
            moduleById.kind == ModuleKind.SYSTEM_MODULES -> compileDeps(moduleById)
            else -> moduleById.staticLibs
          }
        // Skips ids already in result to avoid re-queueing them. Ids already queued can still
        // repeat and are dropped by the add check above.
        passThrough.filterTo(work) { it !in result }
      }
      result
    }

  /** Soong's visible(X): the static closures of X's compile deps. */
  private val visibleModules = HashMap<SoongModuleId, Set<SoongModuleId>>()

  private fun soongVisibleModules(id: SoongModuleId): Set<SoongModuleId> =
    visibleModules.getOrPut(id) {
      // An unknown module sees nothing.
      graph.module(id)?.let { module ->
        compileDeps(module).flatMapTo(HashSet()) { dep -> staticClosure(dep) }
      } ?: emptySet()
    }

  private val dependentsIndex: Map<SoongModuleId, List<SoongModuleId>> by lazy {
    buildMap<SoongModuleId, MutableList<SoongModuleId>> {
      modules.forEach { module ->
        soongVisibleModules(module.id).forEach { visibleId ->
          if (visibleId != module.id) getOrPut(visibleId) { ArrayList() } += module.id
        }
      }
    }
  }

  /** Soong's dependents(X): the modules whose visible(…) contains X. */
  private fun soongDependents(id: SoongModuleId): List<SoongModuleId> = dependentsIndex[id].orEmpty()

  /** File → dense index, for the bit set [soongClasspathSize] fills. */
  private val fileIndex: Map<Path, Int> by lazy {
    buildMap {
      modules.forEach { module ->
        module.sources.files.forEach { path -> putIfAbsent(path, size) }
      }
    }
  }
  private val classpathSizes = HashMap<SoongModuleId, Int>()
  /** The reused BitSet `soongClasspathSize` clears and fills: one allocation for every size call. */
  private val classpathBits by lazy { BitSet(fileIndex.size) }

  /** The number of distinct files of a module and of the modules visible to it. */
  private fun soongClasspathSize(id: SoongModuleId): Int =
    classpathSizes.getOrPut(id) {
      val marks = classpathBits
      // Required because the set still holds the previous module's marks.
      marks.clear()
      soongVisibleModules(id).forEach { markClasspathFiles(marks, it) }
      markClasspathFiles(marks, id)
      // Counts distinct files, so a file in both the module and a visible module counts once.
      marks.cardinality()
    }

  /** Marks the dense index of each of the module's files that [fileIndex] knows. */
  private fun markClasspathFiles(marks: BitSet, module: SoongModuleId) =
    graph
      .module(module)
      ?.sources
      ?.files
      ?.forEach { path ->
        val index = fileIndex[path]
        // Files that only unselected modules list have no index and are not counted.
        if (index != null) marks.set(index)
      }

  /** Whether the module's type names a host module. */
  private fun isHost(module: SoongModule) =
    "host" in module.type

  /** Whether the module has Android resources, assets or resource zips. */
  private fun hasAndroidResources(module: SoongModule): Boolean =
    module.sources.let {
      it.resourceDirs.isNotEmpty() || it.assetDirs.isNotEmpty() || it.resourceZips.isNotEmpty()
    }

  /** The module's non-source content, sorted, to compare modules with identical items. */
  private fun nonSourceContent(module: SoongModule): List<List<Path>> {
    val sources = module.sources
    // Sorting makes the comparison independent of list order. The manifest becomes a list of zero
    // or one paths.
    return listOf(
      sources.javaResourceDirs.sorted(),
      sources.resourceDirs.sorted(),
      sources.assetDirs.sorted(),
      sources.resourceZips.sorted(),
      listOfNotNull(sources.manifest),
      module.jarjarRules.sorted(),
    )
  }

  /** Content that keeps a module out of the subset pass: java resources, a manifest or jarjar rules. */
  private fun hasNonSourceContent(module: SoongModule): Boolean =
    module.sources.javaResourceDirs.isNotEmpty() ||
      module.sources.manifest != null ||
      module.jarjarRules.isNotEmpty()
}
