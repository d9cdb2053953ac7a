package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.OUT_PATH
import com.android.tools.asfp.soong.graph.Artifact
import com.android.tools.asfp.soong.graph.ArtifactKind
import com.android.tools.asfp.soong.graph.NameResolver
import com.android.tools.asfp.soong.graph.SoongModule
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.render.FlaggedResDirs
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name

/** Maps Soong modules to IDE module and library specs. */
class PerModuleProjectMapper(
    private val graph: SoongModuleGraph,
    private val sourceJars: SourceJarFinder? = null,
) {
  /**
   * Specs keyed by library name in first-registration order; keys that resolve to the same name
   * share the first spec built.
   */
  private val libraries = LinkedHashMap<String, IdeLibrarySpec>()

  private val libraryNames = ConcurrentHashMap<LibraryKey, String>()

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
        val owner = graph.modules.getValue(key.owner)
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
    else NameResolver.prebuiltStubJars(owner.id)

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
            val libOwner = graph.module(target.id)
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
              IdeDependency.Module(target.id, entry.exported, false)
            }
          }
          is Target.Library -> IdeDependency.Library(target.name, entry.exported)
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
}
