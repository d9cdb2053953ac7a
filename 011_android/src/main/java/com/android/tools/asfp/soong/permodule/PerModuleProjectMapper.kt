package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.ManifestReader
import com.android.tools.asfp.soong.graph.ModuleKind
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

/**
 * Default arguments are evaluated once per construction, so lightR stays fixed for the life of
 * this mapper. The default readers are built against graph.buildTop.
 */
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
    graph.modules.values.filter { isUnder(it, selection.includeDirs) }.mapTo(HashSet()) { it.id }
  /**
   * A module lands here if either check holds. Both sets are copied out of graph.modules at
   * construction, so modules added to the graph later are not reflected.
   */
  private val notSource: Set<SoongModuleId> =
    graph.modules.values.filter { isExcluded(it) || isMultiplatformDependency(it) }.mapTo(HashSet()) { it.id }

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

  }

}
