package com.android.altlang.clangd

import com.android.tools.idea.util.StudioPathManager
import com.intellij.ide.plugins.PluginManager
import com.intellij.util.system.CpuArch
import com.intellij.util.system.OS
import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds the bundled clangd executable depending on the environment.
 */
object Location {

  /**
   * The result is published across threads; concurrent first calls may each resolve and overwrite
   * it.
   */
  @Volatile
  private var cachedBundled: CachedPath? = null

  private class CachedPath(val path: Path?)

  /**
   * Returns the path to the bundled clangd executable for the current platform, or null if not found.
   * The result is cached until [clearCache] is called.
   *
   * Resolution order:
   * 1. Running from sources: `prebuilts/tools/clion/bin/clang/{platform}/{arch}/clangd`
   * 2. Packaged plugin install: `plugin/bin/clang/{platform}/{arch}/bin/clangd`
   * 3. Older plugin layout: `plugin/bin/clang/{platform}/{arch}/clangd`
   */
  val clangdPath: Path? get() {
    /**
     * A null result is cached too, so a missing clangd is not searched for again until clearCache.
     */
    cachedBundled?.let {
      return it.path
    }
    val relativeToClang = relativeClangdExecutablePath()
    val sourceCandidate = if (StudioPathManager.isRunningFromSources())
      StudioPathManager.resolvePathFromSourcesRoot("prebuilts/tools/clion/bin/clang/$relativeToClang")
    else null
    val pluginDescriptor = PluginManager.getPluginByClass(Location::class.java)
    val pluginRoots = listOfNotNull(pluginDescriptor?.pluginPath)
    val resolved = resolveBundledClangdPath(relativeToClang, sourceCandidate, pluginRoots)
    cachedBundled = CachedPath(resolved)
    return resolved
  }

  fun clearCache() {
    cachedBundled = null
  }

  /**
   * On macOS arm64 this gives "mac/aarch64/clangd", and on Windows x64 "win/x64/clangd.exe". Any
   * other OS is treated as linux.
   */
  fun relativeClangdExecutablePath() =
      "${when (OS.CURRENT) {
        OS.Windows -> "win"
        OS.macOS -> "mac"
        else -> "linux"
      }}/${if (CpuArch.isArm64()) "aarch64" else "x64"}/${if (OS.CURRENT == OS.Windows) "clangd.exe" else "clangd"}"

  /**
   * Source prebuilts use `.../clang/<rel>` directly. Packaged bundles ship clangd with `bin/`
   * inserted before the executable name of `<rel>`.
   */
  internal fun packagedClangdRelativePath(relativeToClang: String): String {
    // "mac/aarch64/clangd" becomes "mac/aarch64/bin/clangd"; a name with no slash becomes
    // "bin/clangd".
    val slash = relativeToClang.lastIndexOf('/')
    if (slash >= 0) {
      val prefix = relativeToClang.substring(0, slash)
      val name = relativeToClang.substring(slash + 1)
      return "$prefix/bin/$name"
    }
    return "bin/$relativeToClang"
  }

  internal fun resolveBundledClangdPath(
      relativeToClang: String,
      sourceCandidate: Path?,
      pluginRoots: List<Path>,
  ): Path? {
    // A sources checkout always wins over any plugin install.
    if (sourceCandidate != null && Files.exists(sourceCandidate)) {
      return sourceCandidate
    }
    val packagedRel = packagedClangdRelativePath(relativeToClang)
    // Roots are tried in order, each checking the packaged layout before the legacy one; the first
    // hit is returned.
    for (pluginRoot in pluginRoots) {
      val packaged = pluginRoot.resolve("bin/clang/$packagedRel")
      if (Files.exists(packaged)) {
        return packaged
      }
      val legacy = pluginRoot.resolve("bin/clang/$relativeToClang")
      if (Files.exists(legacy)) {
        return legacy
      }
    }
    return null
  }
}
