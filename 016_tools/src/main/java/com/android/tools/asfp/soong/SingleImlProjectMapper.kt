/*
 * Turns a project configuration and merged Soong module info into three IDE modules (source, test
 * and read-only generated) and two libraries. projectForModules first gathers target modules from
 * configured include paths, configured module names and whichever core libraries exist, then
 * expands them with transitiveClosure. It then collects their source roots, reclassifies them as
 * test or production, prunes nested roots and moves generated roots into their own module. The
 * source and test modules depend on the generated module and both libraries, the test module also
 * depends on the source module, and the generated module depends back on the source module. As a
 * side effect it writes a README under the project base path.
 */
package com.android.tools.asfp.soong

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.project.stateStore
import java.nio.file.Path

const val SOURCE_IML_NAME = "source"
const val TEST_IML_NAME = "test"
/**
 * The same string names the generated module and appears in the source and test modules'
 * dependency lists, so those names match only through this constant.
 */
const val GEN_IML_NAME = ".gen-source [read-only]"
const val LIBRARY_NAME = "project-jars"
const val GEN_DOC_DIR = ".gen-info"

const val GEN_DOC_FILE = "README"
// language=TEXT
const val GEN_DOC_FILE_CONTENTS =
  """
  This module contains generated sources (e.g., AIDL, protos)
  to help with dependency and symbol resolution.

  Don't edit these files directly. Modify the original sources
  and build the project to update the generated code here.
"""

const val EXCLUDE_DEPTH = -1
/**
 * These names join every project's targets, but only those present in the merged module info.
 */
val CORE_ANDROID_LIBRARIES = setOf("framework", "ext", "core-all")

/**
 * This path is always a required directory of the source module, so its top-level directory
 * becomes a content root even when no target module lives there.
 */
val GEMINI_TOOLS =
  setOf(Path.of("vendor/unbundled_google/tools/gemini-utils"))

/**
 * Maps the configured modules to a `SoongIdeaProject` made of a source iml, a test iml and a read-only
 * generated-source iml.
 */
class SingleImlProjectMapper(val project: Project) : IdeaProjectMapper {

  /**
   * Creates a `SoongIdeaProject` with three `SoongIml`s (source, test and generated sources) and two libraries
   * (the project jars and the Kotlin stdlib).
   */
  override fun projectForModules(
    config: AsfpProjectConfig,
    mergedModuleInfo: MergedModuleInfo<*>
  ): SoongIdeaProject {
    val prunedPaths = IdeaProjectMapper.Util.pruneTargetPaths(config.directories.include)
    val modulesFromPaths = prunedPaths.flatMap { mergedModuleInfo.modulesInPath(it) }

    // Only the part after the last ':' is matched, so "a:b:foo" is looked up as "foo".
    val (modulesFromConfig, invalidModules) = config.modules.include
      .map { it.substringAfterLast(':') }
      .partition { mergedModuleInfo.moduleInfo.keys.contains(it) }
    // Any unknown name stops the mapping with an exception that lists every missing name, instead
    // of dropping it.
    if (invalidModules.isNotEmpty()) {
      throw IllegalStateException("Config contains some modules that were not found: " + invalidModules)
    }

    // The second substringAfterLast also strips prefixes from path-derived names, and toSet
    // removes modules reached through more than one route.
    val targetModules = CORE_ANDROID_LIBRARIES.filter { mergedModuleInfo.moduleInfo.keys.contains(it) }
      .union(modulesFromConfig)
      .union(modulesFromPaths)
      .map { it.substringAfterLast(':') }
      .toSet()
    // Normalizing lets later startsWith checks match, e.g. "a/./b" becomes "a/b".
    val excludedDirectories = config.directories.exclude.map { Path.of(it).normalize() }
    val excludedModules = config.modules.exclude.map { it.substringAfterLast(':') }

    // The keys of this graph are the project's full module set, and exclusions are applied inside
    // the closure rather than afterwards.
    val projectDependencyGraph = mergedModuleInfo.transitiveClosure(targetModules, config.otherLanguages, excludedDirectories, excludedModules)

    val projectModules = projectDependencyGraph.keys

    // All class jars come first, then all R jars, and mapNotNull skips modules that lack one.
    val classJars = projectModules.mapNotNull { mergedModuleInfo.classJarFor(it) } + projectModules.mapNotNull { mergedModuleInfo.rJarFor(it) }

    val projectJarLibrary = SoongLibrary(
      name = LIBRARY_NAME,
      roots = classJars.map { SoongLibraryRoot.ClassRoot(it) }
    )

    val kotlinStdlibJarPath = Path.of("external/kotlinc/lib", "kotlin-stdlib.jar")
    val kotlinStdlibSrcJarPath = Path.of("external/kotlinc/lib", "kotlin-stdlib-sources.jar")
    val kotlinStdlibLibrary = SoongLibrary(
      name = "kotlin-stdlib",
      roots = listOf(
        SoongLibraryRoot.ClassRoot(kotlinStdlibJarPath),
        SoongLibraryRoot.SourceRoot(kotlinStdlibSrcJarPath)
      )
    )

    // Transitive closure of every known module
    val repoDependencyGraph = mergedModuleInfo.transitiveClosure(mergedModuleInfo.moduleInfo.keys, config.otherLanguages, emptyList(), emptyList())
    // A root is a key that no module depends on. For example, with A→{B}, B→{C} and C→{}, only A
    // is a root.
    val repoRootModules = repoDependencyGraph.keys - repoDependencyGraph.values.flatten().toSet()
    // UNKNOWN-typed roots land in neither list, so they do not affect the test-only reachability
    // below.
    val testRootModules = repoRootModules
      .filter { mergedModuleInfo.moduleInfoFor(it).moduleType() == ModuleType.TEST }
    val prodRootModules = repoRootModules
      .filter { mergedModuleInfo.moduleInfoFor(it).moduleType() == ModuleType.SOURCE }
    // Modules reachable from test roots but not from production roots
    val onlyTestReachable = transitiveReachability(testRootModules, repoDependencyGraph) - transitiveReachability(prodRootModules, repoDependencyGraph)

    val testSources = config.testSources.map { Path.of(it).normalize() }

    // Sorting before distinctBy decides which root survives for a shared path, because distinctBy
    // keeps the first one after sorting.
    val projectSourceRoots = projectModules
      .flatMap { module ->
        mergedModuleInfo.sourceRootsFor(module, excludedDirectories.toSet())
          .map { srcRoot ->
            if (onlyTestReachable.contains(module)) {
              srcRoot.copy(type = ModuleType.TEST)
            } else {
              srcRoot
            }
          }
      }
      .sortedWith(SOURCE_ROOT_COMPARATOR)
      .distinctBy { it.path }
      .map { srcRoot ->
        if (testSources.any { srcRoot.path.startsWith(it) }) {
          // A configured test directory overrides the module type after deduplication, so any kept
          // root under it becomes TEST.
          srcRoot.copy(type = ModuleType.TEST)
        } else {
          srcRoot
        }
      }

    // The two kinds are pruned separately, so a native root nested under a JVM root, or the
    // reverse, is kept.
    val (nativeSourceRoots, jvmSourceRoots) = projectSourceRoots.partition { it.isNative }
    val prunedSourceRoots = pruneSourceRoots(jvmSourceRoots) + pruneSourceRoots(nativeSourceRoots)

    // The remaining UNKNOWN roots are resolved by path. For example, "foo/Tests/java" becomes TEST
    // and "foo/java" becomes SOURCE.
    val resolvedSourceRoots = prunedSourceRoots.map { source ->
      if (source.type == ModuleType.UNKNOWN) {
        // these are test module heuristics
        val isLikelyTest = source.path.toString().contains("test", ignoreCase = true)
        source.copy(type = if (isLikelyTest) ModuleType.TEST else ModuleType.SOURCE)
      } else {
        source
      }
    }

    val (genSourceRoots, sourceRoots) = resolvedSourceRoots.partition { it.isGenerated }
    val (testRoots, prodRoots) = sourceRoots.partition { it.type == ModuleType.TEST }

    // Path.startsWith compares whole name elements, so "out/x" is dropped but "outside/x" is kept.
    val auxSources = projectModules
      .flatMap { module -> mergedModuleInfo.auxSourcesFor(module) }
      .filterNot { it.startsWith(Path.of("out")) }

    val requiredDirs = auxSources union prunedPaths union GEMINI_TOOLS

    // Top-level directories that become content roots of the source module
    val prodContentDirs = sourceRoots.map { it.path.getName(0) } union requiredDirs.map { it.getName(0) }
    // Test roots and native roots reach the source module only through this list, never as its
    // source roots.
    val prodRequiredDirs = requiredDirs union testRoots.map { it.path } union sourceRoots.filter { it.isNative }.map { it.path }

    // Each top-level directory becomes one content root and takes only the entries under it. For
    // example, "frameworks/base/core/java" falls under content root "frameworks", and native
    // production roots are filtered out of the source roots here.
    val prodContentRoots = prodContentDirs.map { root ->
      SoongContentRoot(
        root,
        prodRoots.filter { it.path.startsWith(root) && !it.isNative },
        prodRequiredDirs.filter { it.startsWith(root) },
        excludedDirectories.filter { it.startsWith(root) },
        false,
        false,
        -1
      )
    }

    val sourceModule = SoongIml(
      SOURCE_IML_NAME,
      contentRoots = prodContentRoots,
      dependencies = listOf(
        SoongDependency.ModuleDependency(moduleName = GEN_IML_NAME, isExported = false),
        SoongDependency.LibraryDependency(libraryName = LIBRARY_NAME, isExported = false),
        SoongDependency.LibraryDependency(libraryName = "kotlin-stdlib", isExported = false)
      ),
      soongModules = projectModules
    )

    // Each non-native test root becomes its own content root, while native test roots stay in the
    // source module's list.
    val testContentRoots = testRoots
      .filterNot { it.isNative }
      .map {
        SoongContentRoot(
          path = it.path,
          sourceRoots = listOf(it),
          isJar = false,
          isGenerated = false
        )
      }

    val testModule = SoongIml(
      TEST_IML_NAME,
      contentRoots = testContentRoots,
      dependencies = listOf(
        SoongDependency.ModuleDependency(moduleName = SOURCE_IML_NAME, isExported = false),
        SoongDependency.ModuleDependency(moduleName = GEN_IML_NAME, isExported = false),
        SoongDependency.LibraryDependency(libraryName = LIBRARY_NAME, isExported = false),
        SoongDependency.LibraryDependency(libraryName = "kotlin-stdlib", isExported = false)
      ),
      soongModules = projectModules
    )

    val genContentRoots = genSourceRoots.map {
      SoongContentRoot(
        path = it.path,
        sourceRoots = listOf(it),
        isJar = false,
        isGenerated = true
      )
    }

    // Each source jar becomes a root whose path is the jar itself, typed by the type of the module
    // that owns it.
    val sourceJars = projectModules
      .flatMap { module ->
        val type = mergedModuleInfo.moduleInfoFor(module).moduleType()
        mergedModuleInfo.srcJarsFor(module).map { SoongSourceRoot(it, listOf(it), type, true, true) }
      }

    // A jar shared by several modules is sorted and deduplicated by path like directory roots, so
    // it appears once.
    val sourceJarContentRoots = sourceJars
      .sortedWith(SOURCE_ROOT_COMPARATOR)
      .distinctBy { it.path }
      .map { srcRoot ->
        SoongContentRoot(
          path = srcRoot.path,
          sourceRoots = listOf(srcRoot),
          isJar = true,
          isGenerated = true
        )
      }

    // The README is rewritten on every mapping run, and ensureExists creates the directory first
    // so that writeText has a parent to write into.
    val genInfoDir = project.stateStore.projectBasePath.resolve(GEN_DOC_DIR).toFile()
    FileUtil.ensureExists(genInfoDir)
    val genInfoReadMe = genInfoDir.resolve(GEN_DOC_FILE)
    genInfoReadMe.writeText(
      """
      This module contains generated sources (e.g., AIDL, protos)
      to help with dependency and symbol resolution.

      Don't edit these files directly. Modify the original sources
      and build the project to update the generated code here.
      """.trimIndent())

    // The gen module also holds the directory with the README above
    val genModuleContentRoots = genContentRoots + sourceJarContentRoots + SoongContentRoot(
      path = genInfoDir.toPath(),
      isJar = false,
      isGenerated = false
    )

    // Prebuilt directories of the project modules: the parent folder of each aar and each module path
    val genAarDirs = projectModules.flatMap { listOfNotNull(mergedModuleInfo.aarFor(it)?.parent, mergedModuleInfo.pathFor(it)) }
      .filter { it.startsWith(Path.of("prebuilts")) }
      .distinct()

    // Only this module receives prebuilts and soongModulesToBuild, the latter being the union of
    // every project module's build targets.
    val genModule = SoongIml(
      GEN_IML_NAME,
      contentRoots = genModuleContentRoots,
      prebuilts = genAarDirs,
      dependencies = listOf(
        SoongDependency.ModuleDependency(moduleName = SOURCE_IML_NAME, isExported = false),
        SoongDependency.LibraryDependency(libraryName = LIBRARY_NAME, isExported = false),
        SoongDependency.LibraryDependency(libraryName = "kotlin-stdlib", isExported = false)
      ),
      soongModules = projectModules,
      soongModulesToBuild = projectModules.flatMap { mergedModuleInfo.buildTargetsFor(it) }.toSet(),
    )

    // The imls keep the order source, test, generated, and the libraries keep project jars before
    // the Kotlin stdlib.
    return SoongIdeaProject(
      androidBuildTop = project.getAndroidBuildTopPath(),
      imls = listOf(sourceModule, testModule, genModule),
      libs = listOf(projectJarLibrary, kotlinStdlibLibrary)
    )
  }

  companion object {
    /**
     * We sort these to try to choose the best source root for a directory. It will be most efficient to find the best
     * source root up front so we can dedupe them.
     */
    val SOURCE_ROOT_COMPARATOR = compareBy<SoongSourceRoot> { it.isNative }.thenBy {
      // Non-native roots sort before native ones. For paths containing "test", the order is TEST
      // (0), SOURCE (1), UNKNOWN (2), and other paths use the enum ordinal. Roots with the same
      // path always take the same branch, so the choice made by distinctBy is consistent.
      if (it.path.toString().contains("test", ignoreCase = true)) {
        when (it.type) {
          ModuleType.TEST -> 0
          ModuleType.SOURCE -> 1
          ModuleType.UNKNOWN -> 2
        }
      } else {
        it.type.ordinal
      }
    }

    /**
     * Remove source roots that are prefixed by another source root.
     */
    private fun pruneSourceRoots(sourceRoots: List<SoongSourceRoot>): List<SoongSourceRoot> {
      // Shortest paths should be checked for duplicates first
      val sortedRoots = sourceRoots.sortedBy { it.path.nameCount }

      // Because shorter paths come first, a root is dropped when a kept root is its element-wise
      // prefix. For example, "a/b" is kept, "a/b/c" is dropped and "a/bc" is kept, and an exact
      // duplicate is dropped too.
      return sortedRoots.fold(emptyList()) { acc, sourceRoot -> // each root is checked against the roots kept so far
        if (acc.none { sourceRoot.path.startsWith(it.path) }) {
          acc + sourceRoot
        } else {
          acc
        }
      }
    }

    /**
     * A breadth-first walk that returns the start modules plus everything reachable from them,
     * where names missing from the graph count as leaves.
     */
    fun transitiveReachability(startModules: List<String>, dependencyGraph: Map<String, Set<String>>): Set<String> {
      val result = mutableSetOf<String>()
      val moduleNameQueue = ArrayDeque<String>(startModules)

      while (moduleNameQueue.isNotEmpty()) {
        val moduleName = moduleNameQueue.removeFirstOrNull() ?: break
        // A module can be queued twice before it is visited, so the result of add guards against
        // expanding it again and against looping on cycles.
        if (result.add(moduleName)) {
          val dependencies = dependencyGraph[moduleName].orEmpty() - result
          moduleNameQueue.addAll(dependencies)
        }
      }

      return result
    }
  }
}
