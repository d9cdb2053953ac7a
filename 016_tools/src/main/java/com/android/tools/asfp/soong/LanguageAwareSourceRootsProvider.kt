package com.android.tools.asfp.soong

import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.text.Charsets

// Computes source roots for Soong modules based on the modules' languages.
//
// 1. For Java and Kotlin modules, we need to compute the source roots based on
//    the package names of the source files. For example, if a source file is
//    `src/com/foo/bar/Baz.java`, and its package is `com.foo.bar`, then
//    the source root should be `src`.
// 2. For Native C/C++ modules, we need to compute the source roots based on the
//    directory structure of the source files. For example, if a source file is
//    `foo/bar/baz/baz.cpp`, then the source root is `foo/bar/baz`.
class LanguageAwareSourceRootsProvider(
  override val androidBuildTop: Path
) : SourceRootsProvider<LanguageAwareModuleInfo> {
  companion object {
    private val LOG
      get() = Logger.getInstance(LanguageAwareSourceRootsProvider::class.java)
    private val javaPackageRegex = Regex("^package\\s*([^\\s;]+)")
    private val javaFileExtensions = listOf("java", "kt")
    private fun isJavaOrKotlinFile(file: Path) = file.extension in javaFileExtensions

    // Given a line, return the package name if the line is a Java `package`
    // statement, or null otherwise.
    fun javaPackageName(line: String): String? =
            javaPackageRegex.find(line)?.groupValues?.get(1)
  }

  override fun sourceRootsOf(
    moduleInfo: LanguageAwareModuleInfo,
    pathsToExclude: Set<Path>,
  ) : List<SoongSourceRoot> {
    return when (moduleInfo) {
      is LanguageAwareModuleInfo.JavaModuleInfo -> javaSourceRoots(moduleInfo, pathsToExclude)
      is LanguageAwareModuleInfo.CcModuleInfo -> ccSourceRoots(moduleInfo, pathsToExclude)
    }
  }

  private fun javaSourceRoots(
    moduleInfo: LanguageAwareModuleInfo.JavaModuleInfo,
    pathsToExclude: Set<Path>,
  ): List<SoongSourceRoot> {
    val sourceRoots = mutableListOf<SoongSourceRoot>()
    // Path.startsWith compares whole segments, so excluding a/b does not exclude a/bc.
    val genSources = moduleInfo.generatedSources().filterNot { src ->
      pathsToExclude.any { src.startsWith(it) }
    }.toList()
    sourceRoots.addAll(generatedSourceRoots(
        generatedSources = genSources,
        moduleType = moduleInfo.moduleType()
    ))
    val nonGenSources = moduleInfo.nonGeneratedSources().filterNot { src ->
      pathsToExclude.any { src.startsWith(it) }
    }.toMutableSet()
    while (nonGenSources.isNotEmpty()) {
      val srcPath = nonGenSources.pop()
      if (!isJavaOrKotlinFile(srcPath)) {
        continue
      }
      val pkg = try {
        // Source paths are taken as relative to androidBuildTop.
        val path = androidBuildTop.resolve(srcPath.toString())
        // Files with no package line are skipped and don't define a root; they may still be
        // absorbed by a later root.
        javaPackage(path) ?: continue
      } catch (e: Exception) {
        // A read failure skips only this file; the rest of the module is still processed.
        LOG.warn("Cannot get package for file: $srcPath", e)
        continue
      }
      // If the package is "foo", then javaPackageRelativeFilePath will be
      // "foo/<filename>" and this could be a valid suffix of filePath
      val javaPackageRelativeFilePath = Path.of(pkg.replace('.', '/')).resolve(srcPath.fileName)
      val packageRoot: Path
      val fullPackageToStripTrailingSep: String?
      if (srcPath.endsWith(javaPackageRelativeFilePath)) {
        // With srcPath src/com/foo/bar/Baz.java and package com.foo.bar, the text before
        // com/foo/bar/Baz.java is "src/", so the root is src.
        packageRoot = Path.of(srcPath.toString().substringBefore(javaPackageRelativeFilePath.toString()))
        fullPackageToStripTrailingSep = null
      } else {
        // The file is not nested inside package-name-as-directories, so the folder it is in is the
        // source root.
        packageRoot = srcPath.parent
        // The file sits outside package-named folders, so the package is kept on the root for
        // later use.
        fullPackageToStripTrailingSep = pkg
      }
      // Add all other java files under the packageRoot
      val packageContentFiles = nonGenSources.filter { it.startsWith(packageRoot) }
      nonGenSources.removeAll(packageContentFiles.toSet())

      sourceRoots.add(SoongSourceRoot(
        path = packageRoot,
        sourceFiles = packageContentFiles + listOf(srcPath),
        type = moduleInfo.moduleType(),
        packagePrefix = fullPackageToStripTrailingSep))
    }
    return sourceRoots
  }

  private fun javaPackage(filePath: Path): String? {
    // A package statement after the first 500 lines is not found, so that file is skipped.
    val maxLinesToLookForPackage = 500
    Files.newBufferedReader(filePath, Charsets.UTF_8).use { reader ->
      return reader.lineSequence()
        .take(maxLinesToLookForPackage)
        .filter { it.startsWith("package") }
        .mapNotNull { javaPackageName(it) }
        .firstOrNull()
    }
  }

  private fun ccSourceRoots(
    moduleInfo: LanguageAwareModuleInfo.CcModuleInfo,
    pathsToExclude: Set<Path>,
  ): List<SoongSourceRoot> {
    val sourceRoots = mutableListOf<SoongSourceRoot>()
    val genSources = moduleInfo.generatedSources().filterNot { src ->
      pathsToExclude.any { src.startsWith(it) }
    }.toList()
    sourceRoots.addAll(generatedSourceRoots(
        generatedSources = genSources,
        moduleType = moduleInfo.moduleType(),
        sourceRootForH = true
    ))
    val nonGenSources = moduleInfo.nonGeneratedSources().filterNot { src ->
      pathsToExclude.any { src.startsWith(it) }
    }.toMutableSet()
    while (nonGenSources.isNotEmpty()) {
      val srcPath = nonGenSources.pop()
      // Each C/C++ root is the file's own folder, and files in its subfolders join it too.
      val packageRoot = srcPath.parent
      // Add all other source files under the packageRoot
      val packageContentFiles = nonGenSources.filter { it.startsWith(packageRoot) }
      nonGenSources.removeAll(packageContentFiles.toSet())

      sourceRoots.add(SoongSourceRoot(
        path = packageRoot,
        sourceFiles = packageContentFiles + listOf(srcPath),
        type = moduleInfo.moduleType(),
        isNative = true))
    }
    return sourceRoots
  }

  // Generated sources are always located in a folder below a folder of the name "gen", for example
  // out/soong/.intermediates/path/to/source/<MODULE_NAME>/android_arm64_armv8-2a_cortex-a55_shared/gen/aidl
  // so the smallest sub-folder ending in "gen" is always the source root.
  private fun generatedSourceRoots(
    generatedSources: List<Path>,
    moduleType: ModuleType,
    sourceRootForH: Boolean = false,
  ): List<SoongSourceRoot> {
    val sourceRoots = mutableListOf<SoongSourceRoot>()
    val genSources = generatedSources.toMutableSet()
    while (genSources.isNotEmpty()) {
      val srcPath = genSources.pop()
      // Path iteration yields name segments, so the first segment equal to "gen" sets the root.
      // For example, out/soong/.intermediates/a/M/v/gen/aidl/Foo.java has "gen" at index 6, giving
      // out/soong/.intermediates/a/M/v/gen.
      val genIdx = srcPath.withIndex().find { (_, segment) -> segment.toString() == "gen" }?.index
      if (genIdx == null) {
        LOG.warn("Skipping generated source without 'gen' folder: $srcPath")
        continue
      }
      // subpath always returns a relative path, so a leading root component is dropped.
      val packageRoot = srcPath.subpath(0, genIdx + 1)
      val packageContentFiles = genSources.filter { it.startsWith(packageRoot) }
      genSources.removeAll(packageContentFiles.toSet())
      sourceRoots.add(SoongSourceRoot(
        path = packageRoot,
        sourceFiles = packageContentFiles + listOf(srcPath),
        type = moduleType,
        isGenerated = true,
        isNative = sourceRootForH))
    }
    return sourceRoots
  }
}
