package com.android.tools.asfp.soong

import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.text.Charsets
import kotlin.text.Regex

class LanguageAwareSourceRootsProvider(override val androidBuildTop: Path) :
  SourceRootsProvider<LanguageAwareModuleInfo> {
  companion object {
    private val LOG: Logger
      get() = Logger.getInstance(LanguageAwareSourceRootsProvider::class.java)
    /**
     * For example, "package com.foo;" gives "com.foo".
     */
    private val javaPackageRegex = Regex("^package\\s*([^\\s;]+)")
    private val javaFileExtensions = listOf("java", "kt")

    private fun isJavaOrKotlinFile(file: Path): Boolean {
      return javaFileExtensions.contains(file.extension)
    }

    fun javaPackageName(line: String): String? {
      val result = javaPackageRegex.find(line)
      return result?.groupValues?.get(1)
    }
  }

  override fun sourceRootsOf(
    moduleInfo: LanguageAwareModuleInfo,
    pathsToExclude: Set<Path>,
  ): List<SoongSourceRoot> {
    return when (moduleInfo) {
      is LanguageAwareModuleInfo.JavaModuleInfo -> javaSourceRoots(moduleInfo, pathsToExclude)
      is LanguageAwareModuleInfo.CcModuleInfo -> ccSourceRoots(moduleInfo, pathsToExclude)
    }
  }

  /**
   * Intellij Java source roots map to Java package roots. A package root is the longest
   * directory prefix for Java files that aligns with the directory path that represents the
   * Java package name.
   */
  private fun javaSourceRoots(
    moduleInfo: LanguageAwareModuleInfo.JavaModuleInfo,
    pathsToExclude: Set<Path>,
  ): List<SoongSourceRoot> {
    val sourceRoots = ArrayList<SoongSourceRoot>()
    val genSources =
      moduleInfo.generatedSources().filterNot { src -> pathsToExclude.any { src.startsWith(it) } }
    sourceRoots.addAll(generatedSourceRoots(genSources, moduleInfo.moduleType()))

    val nonGenSources =
      moduleInfo
        .nonGeneratedSources()
        .filterNot { src -> pathsToExclude.any { src.startsWith(it) } }
    val q = nonGenSources.toMutableSet()
    while (q.isNotEmpty()) {
      val srcPath = q.pop()
      if (!isJavaOrKotlinFile(srcPath)) {
        continue
      }
      val pkg: String =
        try {
          val filePath = androidBuildTop.resolve(srcPath.toString())
          // A file with no package declaration gets no root and its neighbours stay queued.
          javaPackage(filePath) ?: continue
        } catch (e: Exception) {
          LOG.warn("Cannot get package for file: $srcPath", e)
          continue
        }

      /* If the path for the module file ends with the directory path that represents the
       * package name, then the prefix path is the source root and no package prefix
       * needs to be added for the source root. Otherwise, we add the full package name
       * as the package prefix of the source root, so that Intellij knows to account for the
       * fully qualified package directories for any further content entries on the
       * source root.
       */
      val root: Path
      val pkgPrefix: String?
      val pkgSuffix = Path.of(pkg.replace('.', '/')).resolve(srcPath.fileName)
      if (srcPath.endsWith(pkgSuffix)) {
        // substringBefore cuts at the first occurrence of the suffix text. For example,
        // "a/b/com/foo/X.java" with package "com.foo" gives the suffix "com/foo/X.java" and the
        // root "a/b/".
        root = Path.of(srcPath.toString().substringBefore(pkgSuffix.toString()))
        pkgPrefix = null
      } else {
        root = srcPath.parent
        pkgPrefix = pkg
      }

      // Find all other module files which should be included under the source root.
      val otherSourcesAtRoot = q.filter { it.startsWith(root) }
      // Removing the absorbed files places each source in exactly one root, so the file taken
      // first decides the root for its neighbours.
      q.removeAll(otherSourcesAtRoot.toSet())

      sourceRoots.add(
        SoongSourceRoot(
          root,
          otherSourcesAtRoot + listOf(srcPath),
          moduleInfo.moduleType(),
          packagePrefix = pkgPrefix,
        )
      )
    }
    return sourceRoots
  }

  private fun javaPackage(filePath: Path): String? {
    Files.newBufferedReader(filePath, Charsets.UTF_8).use { reader ->
      return reader
        .lineSequence()
        .take(500) // optimization: only search the first 500 lines.
        .filter { it.startsWith("package") }
        .mapNotNull { javaPackageName(it) }
        .firstOrNull()
    }
  }

  /**
   * A soong source root is whatever folder is the direct parent of the source file. All files under
   * that folder are also considered part of that source root.
   */
  private fun ccSourceRoots(
    moduleInfo: LanguageAwareModuleInfo.CcModuleInfo,
    pathsToExclude: Set<Path>,
  ): List<SoongSourceRoot> {
    val sourceRoots = ArrayList<SoongSourceRoot>()
    val genSources =
      moduleInfo.generatedSources().filterNot { src -> pathsToExclude.any { src.startsWith(it) } }
    sourceRoots.addAll(generatedSourceRoots(genSources, moduleInfo.moduleType()))

    val nonGenSources =
      moduleInfo
        .nonGeneratedSources()
        .filterNot { src -> pathsToExclude.any { src.startsWith(it) } }

    val q = nonGenSources.toMutableSet()
    while (q.isNotEmpty()) {
      val srcPath = q.pop()
      // Files in subdirectories of this parent join this root. A file in a directory above it gets
      // a separate root when it is taken later.
      val root = srcPath.parent

      val otherSourcesAtRoot = q.filter { it.startsWith(root) }
      q.removeAll(otherSourcesAtRoot.toSet())

      sourceRoots.add(
        SoongSourceRoot(
          root,
          otherSourcesAtRoot + listOf(srcPath),
          moduleInfo.moduleType(),
        )
      )
    }

    return sourceRoots
  }

  /** Generated sources are rooted at the path prefix ending with the first "gen" folder. */
  private fun generatedSourceRoots(
    generatedSources: List<Path>,
    moduleType: ModuleType,
  ): List<SoongSourceRoot> {
    val sourceRoots = ArrayList<SoongSourceRoot>()
    val q = generatedSources.toMutableSet()
    while (q.isNotEmpty()) {
      val srcPath = q.pop()
      var genIndex = 0
      while (genIndex < srcPath.nameCount) {
        if (srcPath.getName(genIndex).toString() == "gen") {
          break
        }
        genIndex++
      }
      // A file with no "gen" name element gets no root and is left out of the result.
      if (genIndex == srcPath.nameCount) {
        /* We should find some [gen] subfolder for any generated sources,
         * but we'll warn if for some reason we do not. */
        LOG.warn("Skipping generated source without 'gen' folder: $srcPath")
        continue
      }

      // subpath never keeps a root component, so the result is relative. For example,
      // "x/gen/a/B.java" gives the root "x/gen".
      val root = srcPath.subpath(0, genIndex + 1)
      val otherSourcesAtRoot = q.filter { it.startsWith(root) }
      q.removeAll(otherSourcesAtRoot.toSet())

      sourceRoots.add(
        SoongSourceRoot(
          root,
          otherSourcesAtRoot + listOf(srcPath),
          moduleType,
          isGenerated = true,
        )
      )
    }
    return sourceRoots
  }
}
