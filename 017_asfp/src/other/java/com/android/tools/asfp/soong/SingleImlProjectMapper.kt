/*
 * Maps the configured directories and modules to one editable source module, one read-only
 * generated-source module and one class-jar library. Targets come from configured directories,
 * configured module names and whichever core libraries module info knows, and their transitive
 * closure drives every later step. Non-generated source roots share one content root at the empty
 * path, while generated roots, source jars and a README directory go into the second module. The
 * two modules depend on each other and both depend on the library. Mapping also writes a README
 * file under the project base path.
 */
package com.android.tools.asfp.soong

import com.android.tools.asfp.config.AsfpProjectConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.project.stateStore
import java.nio.file.Path

const val SOURCE_IML_NAME = "source"
const val GEN_IML_NAME = ".gen-source [read-only]"
const val LIBRARY_NAME = "project-jars"
const val GEN_DOC_DIR = ".gen-info"
const val GEN_DOC_FILE = "README"
const val GEN_DOC_FILE_CONTENTS = """
  This module contains generated sources (e.g., AIDL, protos)
  to help with dependency and symbol resolution.

  Don't edit these files directly. Modify the original sources
  and build the project to update the generated code here.
"""

const val EXCLUDE_DEPTH = -1

val CORE_ANDROID_LIBRARIES = setOf("framework", "ext", "core-all")

/** Creates [SoongIdeaProject] with a single .iml (except generated sources) */
internal class SingleImlProjectMapper(val project: Project) : IdeaProjectMapper {
  override fun projectForModules(config: AsfpProjectConfig, mergedModuleInfo: MergedModuleInfo<*>): SoongIdeaProject {
    val targetPaths = pruneTargetPaths(config.directories.include)
    val modulesInDirectories = targetPaths.flatMap { mergedModuleInfo.modulesInPath(it) }

    // Config names may carry a prefix before a colon, and only the part after the last colon is
    // kept, so "foo:bar" becomes "bar". Any name missing from module info makes the call fail with
    // an IllegalStateException that lists every such name.
    val (modulesFromConfig, invalidModules) = config.modules.include
      .map { it.substringAfterLast(':') }
      .partition { it in mergedModuleInfo.moduleInfo.keys }
    check(invalidModules.isEmpty()) { "Config contains some modules that were not found: $invalidModules" }

    // Core libraries are added only when module info knows them, so a tree without "ext" still
    // maps; names are cut after the last colon again before the set removes duplicates.
    val targetModules = CORE_ANDROID_LIBRARIES
      .filter { it in mergedModuleInfo.moduleInfo.keys }
      .union(modulesFromConfig)
      .union(modulesInDirectories)
      .map { it.substringAfterLast(':') }
      .toSet()

    val excludedDirs = config.directories.exclude.map { Path.of(it).normalize() }
    val excludedModules = config.modules.exclude.map { it.substringAfterLast(':') }

    // Only the keys of the closure are used, and directory and module exclusions are passed into
    // it.
    val allModules = mergedModuleInfo.transitiveClosure(
      targetModules, config.otherLanguages, excludedDirs, excludedModules).keys

    // Class jars come first, then R jars; modules with neither are skipped.
    val classJars = allModules.mapNotNull { mergedModuleInfo.classJarFor(it) } +
                    allModules.mapNotNull { mergedModuleInfo.rJarFor(it) }

    val libraries = listOf(SoongLibrary("project-jars", classJars.map { SoongLibraryRoot.ClassRoot(it) }))

    val testDirs = config.testSources.map { Path.of(it).normalize() }

    // sortedBy is stable and ModuleType orders SOURCE, TEST, UNKNOWN, so distinctBy keeps the
    // SOURCE entry when a path also appears as TEST; roots under a configured test directory are
    // then relabelled TEST.
    val sourceRoots = allModules.asSequence()
      .flatMap { mergedModuleInfo.sourceRootsFor(it, excludedDirs.toSet()) }
      .sortedBy(SoongSourceRoot::type)
      .distinctBy(SoongSourceRoot::path)
      .map { sourceRoot ->
        if (testDirs.any { sourceRoot.path.startsWith(it) }) {
          sourceRoot.copy(type = ModuleType.TEST)
        } else {
          sourceRoot
        }
      }
      .partition(SoongSourceRoot::isGenerated)

    // partition puts the generated roots first and the rest second.
    val (generatedSources, sources) = sourceRoots

    // One content root at the empty path holds all non-generated source roots; aux sources plus
    // target paths become its relevant dirs, and its exclude depth is -1.
    val rootOfAllSources = SoongContentRoot(
      Path.of(""),
      sources,
      allModules.flatMap { mergedModuleInfo.auxSourcesFor(it) } + targetPaths,
      excludedDirs,
      false,
      false,
      -1)
    val mainModule = SoongIml(
      "source",
      contentRoots = listOf(rootOfAllSources),
      dependencies = listOf(
        SoongDependency.ModuleDependency(".gen-source [read-only]", false),
        SoongDependency.LibraryDependency("project-jars", false)),
      soongModules = allModules)

    // Each generated root gets its own content root at its own path.
    val genContentRoots = generatedSources.map {
      SoongContentRoot(it.path, listOf(it), isJar = false, isGenerated = true)
    }

    // Each source jar takes its module's type, and the same sort-then-dedupe as above keeps the
    // lowest type for each jar path.
    val sourceJarRoots = allModules.flatMap { module ->
      val type = mergedModuleInfo.moduleInfoFor(module).moduleType()
      mergedModuleInfo.srcJarsFor(module).map { path ->
        SoongSourceRoot(
          path = path, sourceFiles = listOf(path), type = type,
          isGenerated = true, isJar = true)
      }
    }
      .sortedBy(SoongSourceRoot::type)
      .distinctBy(SoongSourceRoot::path)

    val sourceJarContentRoots = sourceJarRoots.map {
      SoongContentRoot(it.path, listOf(it), isGenerated = true, isJar = true)
    }

    // The directory is created if missing, and the README is rewritten on every call, replacing
    // any earlier contents.
    val genInfoModuleRoot = project.stateStore.projectBasePath.resolve(".gen-info").toFile().also {
      FileUtil.ensureExists(it)
      it.resolve("README")
        .writeText("""
            This module contains generated sources (e.g., AIDL, protos)
            to help with dependency and symbol resolution.
            
            Don't edit these files directly. Modify the original sources
            and build the project to update the generated code here.""".trimIndent())
    }
    // The README directory is added as the last content root, marked as neither a jar nor
    // generated.
    val genModuleContentRoots = genContentRoots + sourceJarContentRoots +
                                SoongContentRoot(genInfoModuleRoot.toPath(), isJar = false, isGenerated = false)

    // Collects the parent directory of each module's aar along with the module path, and keeps
    // those under prebuilts; Path.startsWith compares whole name parts, so "prebuilts-x/a" does
    // not match.
    val prebuiltsAars = allModules.asSequence()
      .flatMap { listOfNotNull(mergedModuleInfo.aarFor(it)?.parent, mergedModuleInfo.pathFor(it)) }
      .filter { it.startsWith(Path.of("prebuilts")) }
      .distinct()
      .toList()

    // The build targets of all modules are merged into one set, which removes repeats.
    val genModule = SoongIml(".gen-source [read-only]",
      contentRoots = genModuleContentRoots, prebuilts = prebuiltsAars,
      dependencies = listOf(
        SoongDependency.ModuleDependency("source", false),
        SoongDependency.LibraryDependency("project-jars", false)),
      soongModules = allModules, soongModulesToBuild = allModules.flatMap { mergedModuleInfo.buildTargetsFor(it) }.toSet()
    )

    return SoongIdeaProject(listOf(mainModule, genModule), libraries)
  }
}
