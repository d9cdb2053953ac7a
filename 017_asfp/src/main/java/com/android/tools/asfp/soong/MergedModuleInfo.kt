package com.android.tools.asfp.soong

import com.android.tools.asfp.config.OtherLanguage
import com.android.tools.asfp.sync.SoongBuildArtifactsLastModified
import java.io.File
import java.nio.file.Path

/**
 * Soong-internal module info accumulated from multiple Soong analysis JSON artifacts.
 */
interface MergedModuleInfo<out T : AugmentedModuleInfo> {
  val moduleInfo: Map<String, T>

  val clangCFile: File
  val clangCppFile: File
  val sourceRootsProvider: SourceRootsProvider<@UnsafeVariance T>
  val soongBuildArtifactsLastModified: SoongBuildArtifactsLastModified

  /**
   * Unknown names throw, so every *For lookup below throws for them too.
   */
  fun moduleInfoFor(name: String): T =
    moduleInfo[name] ?: throw RuntimeException("Cannot find module: $name")

  fun pathFor(name: String): Path = moduleInfoFor(name).soongModuleInfo.path

  /**
   * Path.startsWith matches whole name elements, so "a/bc" is not under "a/b".
   */
  fun modulesInPath(path: Path): Set<String> =
    moduleInfo.values
      .filter { it.soongModuleInfo.path.startsWith(path) }
      .filter { moduleInfo ->
        // keep only modules with at least one src or aux source under the path
        (moduleInfo.soongModuleInfo.srcs union moduleInfo.auxSources()).any { p ->
          p.startsWith(path)
        }
      }
      .map { it.soongModuleInfo.moduleName }
      .toSet()

  /**
   * Returns the build targets for a given module.
   *
   * Returns an empty set if the module does not need to be built.
   */
  fun buildTargetsFor(name: String): Set<String> {
    // A module needs a build only if it has generated sources, source jars, an R jar or a class
    // jar; otherwise no targets are returned.
    val requiresBuild =
      generatedSourcesFor(name).isNotEmpty() ||
        srcJarsFor(name).isNotEmpty() ||
        rJarFor(name) != null ||
        classJarFor(name) != null
    return moduleInfoFor(name).buildTargets().takeIf { requiresBuild } ?: emptySet()
  }

  fun generatedSourcesFor(name: String): Set<Path> = moduleInfoFor(name).generatedSources()

  fun srcJarsFor(name: String): Set<Path> = moduleInfoFor(name).srcJars()

  /**
   * Only the first R jar is used.
   */
  fun rJarFor(name: String): Path? = moduleInfoFor(name).rJars().firstOrNull()

  fun classJarFor(name: String): Path? = moduleInfoFor(name).classJar()

  fun aarFor(name: String): Path? = moduleInfoFor(name).aar()

  fun auxSourcesFor(name: String): Set<Path> = moduleInfoFor(name).auxSources()

  /**
   * Returns the list of [SoongSourceRoot] for a given Soong module.
   *
   * @param module the Soong module name
   * @param pathsToExclude exclude these paths from roots; used for resolving nesting roots
   */
  fun sourceRootsFor(module: String, pathsToExclude: Set<Path> = emptySet()): List<SoongSourceRoot> =
    moduleInfoFor(module).let {
      sourceRootsProvider.sourceRootsOf(it, pathsToExclude)
    }

  /**
   * Returns the transitive dependencies of a set of modules.
   *
   * @param modules the set of modules to find dependencies for
   * @param acceptedLanguages the list of [OtherLanguage] to be included in the transitive closure.
   * @param excludedDirectories the paths that are externally excluded from the transitive closure.
   * @param excludedModules the modules that are externally excluded from the transitive closure.
   * @return a map of modules to their dependencies
   */
  fun transitiveClosure(
    modules: Set<String>,
    acceptedLanguages: List<OtherLanguage>,
    excludedDirectories: List<Path>,
    excludedModules: List<String>
  ): Map<String, Set<String>> {
    // Modules that fail shouldIncludeModule never become keys, and nothing is reached through
    // them, though they can still appear in another module's dependency set.
    val dependencyGraph = mutableMapOf<String, Set<String>>()
    val toVisit = modules.toMutableSet()
    while (toVisit.isNotEmpty()) {
      val module = toVisit.pop()
      if (
        !shouldIncludeModule(
          module,
          acceptedLanguages,
          excludedDirectories,
          excludedModules
        )
      ) {
        continue
      }
      val dependencies = dependenciesFor(module)
      dependencyGraph[module] = dependencies
      // Skipping modules that are already keys makes each one visited once, so cycles end.
      toVisit += dependencies - dependencyGraph.keys
    }
    return dependencyGraph
  }

  /**
   * Returns the set of known modules directly depended on by a module.
   */
  fun dependenciesFor(name: String): Set<String> {
    // Only the text after the last ':' is kept, e.g. "//a/b:lib" gives "lib". Names not in
    // moduleInfo are dropped, so later lookups do not throw.
    val names =
      moduleInfoFor(name).soongModuleInfo.dependencies.map { it.substringAfterLast(':') }
    return names.intersect(moduleInfo.keys)
  }

  /**
   * Returns whether a module should be included in the transitive closure.
   *
   * @param name module to check
   * @param acceptedLanguages the list of [OtherLanguage] to be included in the transitive closure.
   * @param excludedDirectories the paths that are externally excluded from the transitive closure.
   * @param excludedModules the modules that are externally excluded from the transitive closure.
   * @return whether the module should be included
   */
  fun shouldIncludeModule(
    name: String,
    acceptedLanguages: List<OtherLanguage>,
    excludedDirectories: List<Path>,
    excludedModules: List<String>
  ): Boolean {
    val moduleInfo = moduleInfoFor(name)
    val moduleInfoByLang = moduleInfo
    // C/C++ modules pass only when CPP is accepted; all others pass this check.
    if (
      when (moduleInfoByLang) {
        is LanguageAwareModuleInfo.JavaModuleInfo -> true
        is LanguageAwareModuleInfo.CcModuleInfo -> acceptedLanguages.contains(OtherLanguage.CPP)
        else -> true
      }
    ) {
      // A module is excluded if its path lies under any excluded directory.
      excludedDirectories.forEach { path ->
        if (moduleInfo.soongModuleInfo.path.startsWith(path)) {
          return false
        }
      }
      excludedModules.forEach { module ->
        if (name == module) {
          return false
        }
      }
      return true
    }
    return false
  }
}
