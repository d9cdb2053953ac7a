package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.projectSystem.AsfpCacheRoots
import com.android.tools.asfp.soong.OUT_PATH
import com.android.tools.asfp.soong.project.SoongGeneratedEntitySource
import com.android.tools.asfp.soong.project.WorkspaceUtils
import com.android.tools.asfp.soong.render.AarResExtractor
import com.intellij.java.workspace.entities.JavaSourceRootPropertiesEntity
import com.intellij.java.workspace.entities.javaSourceRoots
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.ContentRootEntityBuilder
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.jps.entities.modifyLibraryEntity
import com.intellij.platform.workspace.jps.entities.modifyModuleEntity
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JavaSourceRootTypeUtils
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps the workspace's generated entities in line with a [PerModuleProjectModel].
 *
 * [applyTo] declares one content root per generated source root or srcjar of each module that
 * declares generated sources, and one project library per library of the [model]. Every entity is
 * tagged with a per-module or per-library [SoongGeneratedEntitySource] key, and [applyTo] diffs
 * against what the storage already holds under those keys: missing entities are added, entities
 * whose key is no longer wanted are removed, and the rest are left untouched.
 *
 * @property model the model to reflect.
 * @property buildTop the checkout root; relative paths are resolved against it.
 * @property urls the manager used to build the entities' URLs.
 * @property requested the modules requested for this sync.
 * @param exists the disk probe for relative paths; defaults to checking under [buildTop].
 * @property redeclare jar root paths that [applyTo] re-declares even when a module's root set is
 *   otherwise unchanged.
 * @property aarCacheRoot where imported AARs are extracted (see [aarExtractor]).
 */
class GeneratedEntities(
  private val model: PerModuleProjectModel,
  private val buildTop: Path,
  private val urls: VirtualFileUrlManager,
  private val requested: RequestedModules,
  exists: (Path) -> Boolean = { Files.exists(buildTop.resolve(it)) },
  private val redeclare: Set<Path> = emptySet(),
  internal val aarCacheRoot: Path = runCatching { AsfpCacheRoots.aars(buildTop) }.getOrElse {
    throw IllegalStateException("PathManager.getSystemDir() is unavailable; ASfP caches must never write under buildTop ($buildTop)", it)
  },
) {

  /**
   * Extracts imported AARs. Reuses the checkout's shared extractor when [aarCacheRoot] is the
   * checkout's AAR cache root; otherwise, or when the cache roots can't be resolved, uses its own.
   */
  private val aarExtractor: AarResExtractor by lazy {
    // If the cache roots can't be resolved, this falls back to a private extractor on
    // aarCacheRoot.
    val cache = runCatching { AsfpCacheRoots.forCheckout(buildTop) }.getOrNull()
    if (cache != null && aarCacheRoot == cache.aars) cache.aarExtractor()
    else AarResExtractor(aarCacheRoot)
  }

  /**
   * The class jars to register for each library that has prebuilt classes or imported AARs, keyed
   * by library name.
   */
  private val stubClasses: Map<String, List<Path>> = model.libraries.values
    .filter { it.prebuiltClasses.isNotEmpty() || it.importedAars.isNotEmpty() }
    .associate { library ->
      val built = library.classes.map { it.path }
      // When this is true the prebuilt and AAR stubs are never computed, so no AAR is extracted.
      val builtReady = library.owner in requested && built.isNotEmpty() && built.all(exists)
      val prebuiltStubs =
        if (builtReady) emptyList()
        else library.prebuiltClasses.filter(exists) +
          library.importedAars
            .filter(exists)
            // Cancellation is only checked when running inside an application.
            .mapNotNull {
              // AARs whose extraction yields no classes jar are dropped. The refresh makes a new
              // jar visible to the VFS, and a failed refresh is ignored.
              aarExtractor.extract(buildTop.resolve(it)) {
                if (ApplicationManager.getApplication() != null) ProgressManager.checkCanceled()
              }.classesJar?.also { jar ->
                runCatching { LocalFileSystem.getInstance()?.refreshAndFindFileByNioFile(jar) }
              }
            }

      // The branch order matters. A requested owner with some built jar missing and no stubs still
      // registers the built paths, even though they aren't all on disk.
      library.name to when {
        // The requested owner's output, fully present on disk.
        builtReady -> built

        // Libraries of modules that weren't requested use their prebuilt stubs.
        library.owner !in requested -> prebuiltStubs

        // A requested module whose output isn't ready falls back to its stubs.
        prebuiltStubs.isNotEmpty() -> prebuiltStubs

        // No stubs either: register the built artifacts.
        else -> built
      }
    }

  /**
   * Brings the generated entities in [storage] in line with the [model] and returns the number of
   * keys removed, modules updated and libraries added or modified.
   */
  fun applyTo(storage: MutableEntityStorage): Int {
    val present = storage
      .entitiesBySource { it is SoongGeneratedEntitySource }
      .mapNotNull { e -> (e.entitySource as? SoongGeneratedEntitySource)?.let { it.key to e } }
      .groupBy({ it.first }, { it.second })

    // Desired generated content roots, one list per declaring module.
    val desiredRoots: List<Pair<IdeModuleSpec, List<GeneratedRoot>>> = model.modules.values
      .mapNotNull { spec -> generatedRoots(spec).takeIf { it.isNotEmpty() }?.let { spec to it } }
    // Module keys come only from modules that have generated roots. Every library key is wanted,
    // even when the library's root list is empty.
    val desiredKeys = (desiredRoots.mapTo(HashSet()) { (spec, _) -> moduleKey(spec.name) } +
      model.libraries.keys.map(::libraryKey))

    var changed = 0

    // Remove fragments whose key is no longer wanted (a module no longer declares generated
    // sources, or a library left the model).
    for ((key, entities) in present) {
      // The count goes up once per removed key, not once per removed entity.
      if (key !in desiredKeys) {
        entities.filter { it is ContentRootEntity || it is LibraryEntity }
          .forEach { storage.removeEntity(it) }
        changed++
      }
    }

    // Content roots: replace a module's roots when they changed, otherwise re-declare only the jars
    // listed in [redeclare].
    for ((spec, roots) in desiredRoots) {
      val source = SoongGeneratedEntitySource(moduleKey(spec.name))
      val existing = present[source.key].orEmpty().filterIsInstance<ContentRootEntity>()

      // Both sides are compared as sets, so order and duplicates don't matter. A stored root with
      // no source root, or with several, gets an empty type in its signature, and that differs
      // from the desired one, so the module's roots are all replaced.
      val unchanged = existing.mapTo(HashSet(), ::signature) == roots.mapTo(HashSet(), GeneratedRoot::signature)
      // With the set unchanged, only jar roots listed in redeclare are rebuilt. Directory roots
      // are never re-declared this way.
      val refresh = if (unchanged) roots.filter { it.isJar && it.path in redeclare } else roots
      // Modules with nothing to refresh are skipped and don't add to the returned count.
      if (refresh.isEmpty()) continue

      // When the root set is unchanged, only the re-declared roots are removed.
      val staleUrls = refresh.mapTo(HashSet()) { it.url.url }
      (if (unchanged) existing.filter { it.url.url in staleUrls } else existing)
        .forEach(storage::removeEntity)
      // Stale roots have already been removed by this point. If the module itself is absent,
      // nothing is added and the module isn't counted.
      val module = storage.resolve(ModuleId(spec.name)) ?: continue

      storage.modifyModuleEntity(module) {
        contentRoots += refresh.map { it.entity(source) }
      }
      changed++
    }

    // Library class jars: add where missing, update where the roots differ.
    for (library in model.libraries.values) {
      val source = SoongGeneratedEntitySource(libraryKey(library.name))
      val roots = libraryRoots(library)
      val existing = present[source.key].orEmpty().filterIsInstance<LibraryEntity>().singleOrNull()
      if (existing == null) {
        storage.addEntity(
          LibraryEntity(library.name, LibraryTableId.ProjectLibraryTableId, roots, source)
        )
      } else if (existing.roots != roots) {
        // Roots are compared as ordered lists, so a reordering alone triggers a modification.
        storage.modifyLibraryEntity(existing) { this.roots = roots.toMutableList() }
      } else {
        continue
      }
      changed++
    }

    return changed
  }

  /**
   * The generated roots of a module that declares generated sources: its source roots under the
   * out dir, plus its srcjars.
   */
  private fun generatedRoots(spec: IdeModuleSpec): List<GeneratedRoot> {
    if (!spec.declaresGeneratedFor(requested)) return emptyList()
    // Every generated root of the module takes the module's test flag.
    val test = spec.hasTestRoots
    // Path.startsWith matches whole name elements, so a sibling directory that merely shares the
    // prefix text doesn't count as under the out dir.
    val genDirs = spec.sourceRoots.filter { it.path.startsWith(OUT_PATH) }
      .map { GeneratedRoot(it.path, isJar = false, test = test, packagePrefix = it.packagePrefix) }
    // srcjars are declared as jar roots.
    return genDirs + spec.sources.srcJars.map { GeneratedRoot(it.path, isJar = true, test = test, packagePrefix = "") }
  }

  /**
   * The library's class and source jar roots. The class jars come from [stubClasses] when it has
   * an entry for the library.
   */
  private fun libraryRoots(library: IdeLibrarySpec): List<LibraryRoot> {
    // An entry in stubClasses wins even when it is empty. For example, an unrequested owner with
    // no stub on disk gets no class jars, and then no roots at all.
    val classes = stubClasses[library.name] ?: library.classes
      // Jars under the out dir are kept only for requested owners.
      .filterNot { it.path.startsWith(OUT_PATH) && library.owner !in requested }
      .map { it.path }
    // Without class jars the source jars are dropped too, and the library is declared with an
    // empty root list.
    if (classes.isEmpty()) return emptyList()
    val sources = library.sources.map { it to LibraryRootTypeId.SOURCES }
    return classes.map { it to LibraryRootTypeId.COMPILED }.map { (p, type) -> jarRoot(p, type) } +
      sources.map { (p, type) -> jarRoot(p, type) }
  }

  private fun jarRoot(path: Path, type: LibraryRootTypeId) =
    LibraryRoot(WorkspaceUtils.fromPath(urls, buildTop.resolve(path), isJar = true), type)

  /**
   * One generated content root pending declaration: its URL plus the test flag and `packagePrefix`
   * of its single source root. Kept apart from the [ContentRootEntity] so it can both build the
   * entity and be compared with what the storage already holds.
   */
  private inner class GeneratedRoot(val path: Path, val isJar: Boolean, val test: Boolean, val packagePrefix: String) {
    val url: VirtualFileUrl = WorkspaceUtils.fromPath(urls, buildTop.resolve(path), isJar = isJar)

    fun entity(source: SoongGeneratedEntitySource): ContentRootEntityBuilder =
      ContentRootEntity(url, emptyList(), source) {
        val jst = if (test) JavaSourceRootTypeUtils.JAVA_TEST_ROOT_ENTITY_TYPE_ID else JavaSourceRootTypeUtils.JAVA_SOURCE_ROOT_ENTITY_TYPE_ID
        sourceRoots +=
          SourceRootEntity(url, jst, source) {
            // The true flag marks the root as generated.
            javaSourceRoots += JavaSourceRootPropertiesEntity(true, packagePrefix, source)
          }
      }

    fun signature() = Signature(
      url.url,
      if (test) {
        JavaSourceRootTypeUtils.JAVA_TEST_ROOT_ENTITY_TYPE_ID.name
      } else {
        JavaSourceRootTypeUtils.JAVA_SOURCE_ROOT_ENTITY_TYPE_ID.name
      },
      packagePrefix,
    )
  }

  /** What identifies a declared source root: its URL, its root type and its package prefix. */
  private data class Signature(val url: String, val type: String, val packagePrefix: String)

  /** The [Signature] of a stored [ContentRootEntity]'s single source root. */
  private fun signature(entity: ContentRootEntity): Signature {
    val root = entity.sourceRoots.singleOrNull()
    return Signature(entity.url.url, root?.rootTypeId?.name.orEmpty(), root?.javaSourceRoots?.singleOrNull()?.packagePrefix.orEmpty())
  }

  // ── per-module / per-library fragment-source keys ────────────────────────────────────────

  companion object {
    /**
     * The prefixes keep a module and a library of the same name from sharing a key.
     */
    fun moduleKey(name: String): String = "module:$name"

    fun libraryKey(name: String): String = "library:$name"
  }
}
