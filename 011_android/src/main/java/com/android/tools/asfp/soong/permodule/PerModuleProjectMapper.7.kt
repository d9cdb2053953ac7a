package com.android.tools.asfp.soong.permodule

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.soong.graph.Artifact
import com.android.tools.asfp.soong.graph.ArtifactKind
import com.android.tools.asfp.soong.graph.DepKind
import com.android.tools.asfp.soong.graph.ModuleKind
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModule
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import kotlin.io.path.name

@StabilityInferred(parameters = 0)
class PerModuleProjectMapper(
  private val graph: SoongModuleGraph,
  private val selection: ProjectSelection,
) {
  private val libraries = LinkedHashMap<String, IdeLibrarySpec>()

  private val queries = SoongGraphQueries(graph)

  /**
   * Stubs-only means no own content, no generated files, and only stubs srcjars, with at least one
   * present.
   */
  private fun isStubsOnly(module: SoongModule): Boolean =
    !hasContent(module) &&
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
        if (!isSourceModule(target)) {
          expandAsLibrary(out, target, forHost, export, sdk, LibraryKind.HEADER)
        } else if (isStubsOnly(target)) {
          expandAsLibrary(out, target, forHost, export, sdk, LibraryKind.CLASS_JAR)
        } else if (sdk &&
          !isUnderInclude(target) &&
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
}
