/*
 * Builds a per-product Ninja compile index snapshot. It takes a cache file path derived from the
 * project, opens it through CompileIndexReader, and pairs it with Soong toolchain info. When
 * discovery lacks a clang version, the version is filled in from the directory of the most common
 * compiler. loadIfFresh adds a freshness gate and turns open failures into null. The string path
 * helpers work on `/`-separated text, so backslashes and drive prefixes such as `C:/` are handled
 * the same on every host.
 */
package com.android.tools.asfp.cxx

import com.android.tools.asfp.ninja.CompileIndexReader
import com.android.tools.asfp.ninja.SoongToolchainDiscovery
import com.android.tools.asfp.ninja.SoongToolchainInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.getProjectCachePath
import com.intellij.openapi.util.registry.Registry
import java.nio.file.Path
import java.util.MissingResourceException

/**
 * Loads and serves a [NinjaIndexSnapshot] from a Ninja compile index cache
 * (see [com.android.tools.asfp.ninja.CompileIndexReader]).
 */
object AsfpNinjaIndex {
  const val INDEX_CACHE_DIR_NAME = "asfp-ninja-index"

  /** Registry key overriding the cap on indexed TUs when limiting sync to a subtree. */
  const val MAX_SUBTREE_TUS_REGISTRY_KEY = "asfp.cxx.querysync.max.subtree.tus"

  const val DEFAULT_MAX_SUBTREE_TUS = 500

  /**
   * The cache file is named after the product, e.g. product "foo" gives `<project
   * cache>/asfp-ninja-index/foo.idx`.
   */
  fun indexFilePath(project: Project, product: String): Path =
    project.getProjectCachePath(INDEX_CACHE_DIR_NAME)
      .resolve("$product.idx")

  /**
   * Opens [indexPath] only if [CompileIndexReader.isFresh] accepts it; otherwise returns null.
   * A failure while opening is logged and also yields null.
   */
  fun loadIfFresh(
    androidBuildTop: Path,
    product: String,
    indexPath: Path,
    outDir: Path = androidBuildTop.resolve("out"),
  ): NinjaIndexSnapshot? {
    // Normalizing here means the freshness check and load see the same path; load normalizes
    // again, which changes nothing.
    val normalizedIndex = indexPath.toAbsolutePath().normalize()
    if (!CompileIndexReader.isFresh(normalizedIndex)) {
      return null
    }
    return try {
      load(androidBuildTop, product, normalizedIndex, outDir)
    } catch (e: Exception) {
      Logger.getInstance(AsfpNinjaIndex::class.java)
        .warn("Failed to open Ninja compile index at $normalizedIndex", e)
      null
    }
  }

  /**
   * Opens the Ninja compile index cache at [indexPath] and builds a snapshot. When toolchain
   * discovery reports no clang version, it is inferred from the dominant compiler directory.
   */
  fun load(
    androidBuildTop: Path,
    product: String,
    indexPath: Path,
    outDir: Path = androidBuildTop.resolve("out"),
  ): NinjaIndexSnapshot {
    val normalizedTop = androidBuildTop.toAbsolutePath().normalize()
    val normalizedOut = outDir.toAbsolutePath().normalize()
    val normalizedIndex = indexPath.toAbsolutePath().normalize()

    val index = CompileIndexReader.open(normalizedIndex)
    // The dominant compiler directory is resolved from the index before toolchain discovery,
    // because it is the fallback source for the clang version.
    val dominantCompilerDir = resolveDominantCompilerDir(normalizedTop, index)
    val discoveredToolchain =
      SoongToolchainDiscovery.discover(normalizedTop, product, normalizedOut) ?: SoongToolchainInfo.EMPTY
    // Example: compiler `prebuilts/clang/clang-r1/bin/clang` resolves to directory `clang-r1`,
    // which starts with "clang-" and becomes the inferred version; any other directory name yields
    // an empty string.
    val inferredClangVersion = dominantCompilerDir?.fileName?.toString()?.takeIf { it.startsWith("clang-") }.orEmpty()
    // The inferred version only fills an empty discovered clangVersion; a discovered version is
    // never overridden.
    val effectiveToolchain =
      if (inferredClangVersion.isNotEmpty() && discoveredToolchain.clangVersion.isEmpty()) {
        discoveredToolchain.copy(clangVersion = inferredClangVersion)
      } else {
        discoveredToolchain
      }

    return NinjaIndexSnapshot(
      androidBuildTop = normalizedTop,
      product = product,
      indexPath = normalizedIndex,
      reader = index,
      toolchain = effectiveToolchain,
      dominantCompilerDir = dominantCompilerDir,
    )
  }

  private fun resolveDominantCompilerDir(androidBuildTop: Path, index: CompileIndexReader): Path? {
    // Returns null when the index has no such row or the row's compiler string is empty.
    val compiler = index.mostCommonCompileRow("")?.compiler?.takeIf { it.isNotEmpty() } ?: return null
    val path = Path.of(CompileCommandResolver.resolveAbsoluteCompilerPath(androidBuildTop, compiler))
    val parent = path.parent ?: return null
    // A trailing `bin` is stripped so the result names the toolchain root rather than its bin
    // folder; a compiler with no parent gives null.
    return if (parent.fileName?.toString() == "bin") parent.parent else parent
  }

  fun configuredMaxSubtreeTus(): Int {
    return try {
      // Non-positive registry values fall back to the default of 500, as does a key that is not
      // registered (MissingResourceException).
      Registry.intValue(MAX_SUBTREE_TUS_REGISTRY_KEY, DEFAULT_MAX_SUBTREE_TUS).takeIf { it > 0 }
        ?: DEFAULT_MAX_SUBTREE_TUS
    }
    catch (e: MissingResourceException) {
      DEFAULT_MAX_SUBTREE_TUS
    }
  }

  /**
   * Converts an absolute or project-root-relative path into a project-root-relative path with `/`
   * separators. Returns an empty string when [pathOrRelPath] refers to the project root itself.
   */
  internal fun toRelativeSourcePath(androidBuildTop: Path, pathOrRelPath: String): String {
    val trimmed = pathOrRelPath.trim()
    if (trimmed.isEmpty()) return ""

    // The `$topNorm/` prefix test below stops a sibling such as `/src2/x` from matching top
    // `/src`.
    val topNorm = androidBuildTop.toAbsolutePath().normalize().toString().replace('\\', '/')
    val slashPath = trimmed.replace('\\', '/')

    // Example with top `/src`: `/src/a/b/` gives `a/b`; `/other/../x` is outside the top and stays
    // absolute as `/x`; `./a` gives `a`.
    if (slashPath == topNorm) return ""
    if (slashPath.startsWith("$topNorm/")) return normalizeRelativePath(slashPath.substring(topNorm.length + 1))
    if (isAbsolutePath(slashPath)) return normalizePath(slashPath)
    return normalizeRelativePath(slashPath)
  }

  internal fun resolveSourcePath(androidBuildTop: Path, source: String): Path {
    val slashPath = source.trim().replace('\\', '/')
    val resolved = if (isAbsolutePath(slashPath)) Path.of(slashPath) else androidBuildTop.resolve(slashPath)
    return resolved.toAbsolutePath().normalize()
  }

  /**
   * Expects slashes already converted; a backslash form such as `C:\` is not recognized.
   */
  internal fun isAbsolutePath(slashPath: String): Boolean =
    slashPath.startsWith("/") ||
      (slashPath.length >= 3 && slashPath[1] == ':' && slashPath[2] == '/' && slashPath[0].isLetter())

  internal fun parentDirectoryOf(relPath: String): String {
    val norm = normalizePath(relPath)
    // Roots (`/`, `//`, `C:/`) and the empty path have no parent and give "".
    if (norm.isEmpty() || norm == "/" || norm == "//" || (norm.length == 3 && norm[1] == ':' && norm[2] == '/')) {
      return ""
    }
    val lastSlash = norm.lastIndexOf('/')
    if (lastSlash < 0) return ""
    // Parent of `/a` is `/`, and parent of `C:/a` is `C:/`, keeping the root prefix intact.
    if (lastSlash == 0) return "/"
    if (norm.length >= 3 && norm[1] == ':' && lastSlash == 2) return norm.substring(0, 3)
    return norm.substring(0, lastSlash)
  }

  internal fun fileStemOf(path: String): String {
    val name = normalizePath(path).substringAfterLast('/')
    val dotIdx = name.lastIndexOf('.')
    // Requiring dotIdx > 0 keeps dotfiles whole: `.bashrc` stays `.bashrc`, while `b.tar.gz`
    // becomes `b.tar`.
    return if (dotIdx > 0) name.substring(0, dotIdx) else name
  }

  internal fun normalizeRelativePath(path: String): String {
    var s = path.replace('\\', '/').trim()
    // Only leading `./` and slashes plus trailing slashes are stripped; inner `.` or `..` segments
    // are left as is. A lone "." becomes "".
    while (s.startsWith("./")) s = s.substring(2)
    while (s.startsWith("/")) s = s.substring(1)
    while (s.endsWith("/")) s = s.substring(0, s.length - 1)
    return if (s == ".") "" else s
  }

  /** Collapses `.` and `..` segments; preserves an absolute prefix (`/`, `//`, or `C:/`). */
  internal fun normalizePath(path: String): String {
    val s = path.replace('\\', '/').trim()
    val prefix =
      when {
        s.startsWith("//") -> "//"
        s.startsWith("/") -> "/"
        s.length >= 3 && s[1] == ':' && s[2] == '/' && s[0].isLetter() -> s.substring(0, 3)
        else -> ""
      }
    val parts = s.substring(prefix.length).split('/')
    val resolved = ArrayList<String>(parts.size)
    for (part in parts) {
      when {
        part.isEmpty() || part == "." -> Unit
        // In a relative path, an unmatched `..` is kept: `../a/../../b` becomes `../../b`. In an
        // absolute path, `..` at the root is dropped: `/../a` becomes `/a`.
        part == ".." -> {
          if (resolved.isNotEmpty() && resolved.last() != "..") {
            resolved.removeAt(resolved.lastIndex)
          }
          else if (prefix.isEmpty()) {
            resolved.add("..")
          }
        }
        else -> resolved.add(part)
      }
    }
    // Example: `C:/x/./y/../z` resolves to parts [x, z] and returns `C:/x/z`.
    val joined = resolved.joinToString("/")
    return when {
      prefix.isNotEmpty() && prefix.endsWith("/") -> prefix + joined
      prefix.isNotEmpty() -> "$prefix/$joined"
      else -> joined
    }
  }

}
