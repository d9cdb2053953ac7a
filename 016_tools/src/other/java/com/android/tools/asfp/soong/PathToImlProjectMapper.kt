package com.android.tools.asfp.soong

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.soong.SoongDependency.LibraryDependency
import com.android.tools.asfp.soong.SoongDependency.ModuleDependency
import com.intellij.util.containers.addIfNotNull
import java.nio.file.Path

/**
 * A path to iml mapper that does the following:
 *
 * * The output iml file is derived from the input path, not the module name.
 * * All modules dependencies (implementation and modules) are mapped to intellij module
 *   dependencies with a source iml entry for source files, a gen iml entry for generated files,
 *   and a libraries iml entry for jar files.
 * * External dependencies are split into a core module (framework/androidx) and a misc module.
 */
class PathToImlProjectMapper : IdeaProjectMapper {

  override fun projectForModules(
    config: AsfpProjectConfig,
    mergedModuleInfo: MergedModuleInfo<*>
  ): SoongIdeaProject {
    val targetImls = mutableListOf<SoongIml>()
    val targetLibraries = mutableListOf<SoongLibrary>()
    val targetSourceToGen = mutableMapOf<String, String?>()
    val targetPaths = pruneTargetPaths(config.directories.include).toSet()
    val targetModules = targetPaths.flatMap {
      mergedModuleInfo.modulesInPath(it)
    }.toSet()

    // The dependency graph contains all modules that can be reachable from the target.
    val dependencyGraph = mergedModuleInfo.transitiveClosure(
      targetModules,
      config.otherLanguages,
      config.directories.exclude.map { Path.of(it).normalize() },
      config.modules.exclude.map { it.substringAfterLast(':') }
    )

    // Calculate the libraries, intellij modules(s), and gen module(s) for each target.
    val projectImlsPerTarget = targetPaths.map { target ->
      val targetDepGraph =
        dependencyGraph.keys.filter {
          val moduleInfo = mergedModuleInfo.moduleInfoFor(it)
          val sourceModuleInfo = moduleInfo.soongModuleInfo
          // Path.startsWith compares whole path components, so a target "a/b" claims modules under
          // "a/b/..." but not "a/bc". A module under two target paths lands in both.
          sourceModuleInfo.path.startsWith(target)
        }.toSet()

      imlForTarget(target, targetDepGraph, mergedModuleInfo)
    }
    projectImlsPerTarget.forEach {
      targetImls.add(it.sourceIml)
      targetImls.addIfNotNull(it.genIml)
      targetLibraries.addIfNotNull(it.library)
      // Maps each source iml name to its gen iml name, or null when the target has none.
      targetSourceToGen[it.sourceIml.name] = it.genIml?.name
    }

    val moduleIml = mutableMapOf<String, String>()
    targetImls.forEach { iml ->
      iml.soongModules.forEach {
        // If a module belongs to more than one iml, the iml that comes later in targetImls wins.
        moduleIml[it] = iml.name
      }
    }
    val interImlDeps = mutableMapOf<String, Set<String>>().withDefault { emptySet() }
    targetImls.forEach { iml ->
      val imlDeps = iml.soongModules.flatMap {
        dependencyGraph[it] ?: emptySet()
      }.toSet()
      // Removes the iml's own name, so modules grouped in the same iml don't make it depend on
      // itself. Dependencies on modules that aren't in any target iml have no entry in moduleIml
      // and are dropped here; dependencies.core and dependencies.misc cover them.
      interImlDeps[iml.name] = imlDeps.mapNotNull { moduleIml[it] }.toSet() - iml.name
    }

    // All the other dependencies which are used, such as libraries and external dependencies.
    val dependencyModules = dependencyGraph.keys - targetImls.flatMap { it.soongModules }.toSet()

    // Separate the dependencies into core modules (framework and androidx) and all other
    // modules.
    val (coreDepModules, miscDepModules) = dependencyModules.partition {
      val path = mergedModuleInfo.moduleInfoFor(it).soongModuleInfo.path
      path.startsWith(FRAMEWORK_PATH) || path.startsWith(ANDROIDX_PATH)
    }

    // Get all of the roots which are being included. This avoids adding duplicate folders
    // (e.g. not adding platform-testing to misc if it is an entire target).
    val pathsToExclude = targetImls.flatMap { iml ->
      iml.contentRoots.flatMap { it.sourceRoots }.map { it.path }
    }.toSet()

    // Create the dependency module for different types of things we may come across, such as
    // frameworks, libraries, and so on.
    val coreDepsIml = imlForCoreDeps(coreDepModules.toSet(), mergedModuleInfo, pathsToExclude)
    // Misc modules may depend back on target modules. The misc iml then depends on those target
    // imls and their gen imls, giving a cycle with the targets that depend on misc.
    val miscSrcImlDeps = miscDepModules.flatMap {
      dependencyGraph[it] ?: emptySet()
    }.mapNotNull {
      moduleIml[it]
    }.toSet()
    val miscGenImlDeps = miscSrcImlDeps.mapNotNull {
      targetSourceToGen[it]
    }.toSet()

    val miscDepsIml = imlForMiscDeps(
      miscDepModules.toSet(),
      mergedModuleInfo,
      pathsToExclude,
      miscSrcImlDeps,
      miscGenImlDeps
    )

    // Update the dependencies of each of our project modules. Update the dependencies of each
    // module to:
    // * Inter-iml dependencies between other project modules.
    // * dep::core iml dependency
    // * dep::misc iml dependency
    // * dependencies on gen modules for referenced project modules.
    val updatedTargetImls = targetImls.map { iml ->
      val interImlDeps = interImlDeps.getValue(iml.name)
      // The order is inter-iml source deps, dependencies.core, the iml's own deps (its gen iml),
      // gen imls of the referenced imls, and dependencies.misc last. Reordering changes which
      // module supplies a class when more than one provides it.
      iml.copy(dependencies = interImlDeps.map { ModuleDependency(it, false) } + ModuleDependency(
        "dependencies.core", false
      ) + iml.dependencies + interImlDeps.mapNotNull { targetSourceToGen[it] }
        .map { ModuleDependency(it, false) } + ModuleDependency("dependencies.misc", false))
    }

    val projectImls = withConflictResolution(
      updatedTargetImls + coreDepsIml.sourceIml + miscDepsIml.sourceIml
    )
    val projectLibraries = targetLibraries + listOfNotNull(
      coreDepsIml.library,
      miscDepsIml.library
    )

    return SoongIdeaProject(projectImls, projectLibraries)
  }

  private fun imlForTarget(
    target: Path,
    modules: Set<String>,
    mergedModuleInfo: MergedModuleInfo<*>
  ): ProjectIml {
    val imlName = createUniqueImlNameFromPath(target)
    val jars = modules.mapNotNull { mergedModuleInfo.classJarFor(it) } + modules.mapNotNull {
      mergedModuleInfo.rJarFor(
        it
      )
    }
    val libraryRoots = jars.map { SoongLibraryRoot.ClassRoot(it) }
    // For an iml named "foo", the library is "foo-jars". It holds class jars followed by R jars,
    // and is null when there are none.
    val library = if (libraryRoots.isEmpty()) null else SoongLibrary("$imlName-jars", libraryRoots)

    val (genSourceRoots, nonGenSourceRoots) = modules.flatMap { mergedModuleInfo.sourceRootsFor(it) }
      .partition { it.isGenerated }
    // Put all generated source root paths into an intermediate directory.
    val genContentRoots = contentEntriesForSourceRoots(
      genSourceRoots,
      listOf(INTERMEDIATES_DIR.resolve(target))
    ) + modules.flatMap {
      contentRootsForSrcJars(
        mergedModuleInfo.srcJarsFor(it),
        mergedModuleInfo.moduleInfoFor(it).moduleType()
      )
    }
    // A gen iml exists only when there are generated roots, srcjars or jars. The jar library hangs
    // off the gen iml, not the source iml.
    val genIml =
      if (genContentRoots.isEmpty() && library == null) {
        null
      } else {
        // The gen iml depends on its source iml, and the source iml depends on the gen iml, so
        // source and generated code can see each other.
        val genDependencies = listOfNotNull(
          ModuleDependency(imlName, false),
          library?.let {
            LibraryDependency(
              it.name,
              true
            )
          }
        )
        SoongIml(
          "dependencies.$imlName",
          contentRoots = genContentRoots,
          dependencies = genDependencies
        )
      }

    val targetContentRoots =
      contentEntriesForSourceRoots(nonGenSourceRoots, listOf(target), false)

    val sourceIml = SoongIml(
      name = imlName,
      contentRoots = targetContentRoots,
      dependencies = listOfNotNull(genIml?.let { ModuleDependency(it.name, false) }),
      soongModules = modules,
      targets = modules.flatMap { mergedModuleInfo.buildTargetsFor(it) }.toSet()
    )

    return ProjectIml(
      sourceIml = sourceIml,
      genIml = genIml,
      library = library
    )
  }

  private fun imlForCoreDeps(
    modules: Set<String>,
    mergedModuleInfo: MergedModuleInfo<*>,
    pathsToExclude: Set<Path>
  ): ProjectIml {
    val iml = imlForModules("dependencies.core", modules, mergedModuleInfo, pathsToExclude)
    // Core and misc depend on each other, so classes in either can be resolved from both.
    val projectIml = iml.sourceIml.copy(
      dependencies = iml.sourceIml.dependencies + ModuleDependency("dependencies.misc")
    )
    return iml.copy(sourceIml = projectIml)
  }

  private fun imlForMiscDeps(
    modules: Set<String>,
    mergedModuleInfo: MergedModuleInfo<*>,
    pathsToExclude: Set<Path>,
    srcImlDeps: Set<String>,
    genImlDeps: Set<String>
  ): ProjectIml {
    val iml = imlForModules("dependencies.misc", modules, mergedModuleInfo, pathsToExclude)
    val sourceIml = iml.sourceIml
    val projectIml = sourceIml.copy(
      dependencies = sourceIml.dependencies +
        ModuleDependency("dependencies.core") +
        srcImlDeps.map { ModuleDependency(it) } +
        genImlDeps.map { ModuleDependency(it) }
    )
    return iml.copy(sourceIml = projectIml)
  }

  private fun imlForModules(
    imlName: String,
    modules: Set<String>,
    mergedModuleInfo: MergedModuleInfo<*>,
    pathsToExclude: Set<Path>
  ): ProjectIml {
    val jars = modules.mapNotNull {
      mergedModuleInfo.classJarFor(it)
    } + modules.mapNotNull { mergedModuleInfo.rJarFor(it) }
    val libraryRoots = jars.map { SoongLibraryRoot.ClassRoot(it) }
    val library = if (libraryRoots.isEmpty()) null else SoongLibrary("$imlName-jars", libraryRoots)

    val genContentRoots = mutableListOf<SoongContentRoot>()
    val nonGenContentRoots = mutableListOf<SoongContentRoot>()
    modules.forEach { module ->
      val moduleInfo = mergedModuleInfo.moduleInfoFor(module)
      val modulePath = moduleInfo.soongModuleInfo.path
      val (genSourceRoots, nonGenSourceRoots) = mergedModuleInfo.sourceRootsFor(
        module,
        pathsToExclude
      )
        .partition { it.isGenerated }
      genContentRoots.addAll(
        // Put all generated source root paths into an intermediate directory.
        contentEntriesForSourceRoots(
          genSourceRoots,
          listOf(
            INTERMEDIATES_DIR.resolve(modulePath).resolve(module),
            INTERMEDIATES_DIR.resolve(modulePath).resolve("$module-source")
          )
        ) + contentRootsForSrcJars(
          mergedModuleInfo.srcJarsFor(module),
          moduleInfo.moduleType()
        )
      )
      nonGenContentRoots.addAll(
        contentEntriesForSourceRoots(nonGenSourceRoots, listOf(modulePath))
      )
    }

    val dependencies = listOfNotNull(
      library?.let {
        LibraryDependency(
          it.name,
          true
        )
      }
    )
    val sourceIml = SoongIml(
      name = imlName,
      contentRoots = nonGenContentRoots + genContentRoots,
      dependencies = dependencies,
      soongModules = modules,
      targets = modules.flatMap { mergedModuleInfo.buildTargetsFor(it) }.toSet()
    )
    // The dependency imls have no separate gen iml. Their generated roots sit in the same iml
    // after the non-generated roots.
    return ProjectIml(sourceIml = sourceIml, genIml = null, library = library)
  }

  /**
   * Each srcjar becomes its own content root, marked as generated and as a jar. The jar path also
   * serves as its source root and package entry.
   */
  private fun contentRootsForSrcJars(srcJars: Set<Path>, moduleType: ModuleType) = srcJars.map {
    SoongContentRoot(
      location = it,
      sourceRoots = listOf(
        SoongSourceRoot(
          path = it,
          packages = listOf(it),
          moduleType = moduleType,
          isJar = true
        )
      ),
      isGeneratedRoot = true,
      isJar = true
    )
  }
}
