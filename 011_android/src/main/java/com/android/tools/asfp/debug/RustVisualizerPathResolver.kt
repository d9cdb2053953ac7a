/*
 * Finds the LLDB scripts for Rust (lldb_lookup.py plus lldb_commands or lldb_commands.py) under an
 * Android tree's prebuilts. getRustVisualizerPaths tries base directories in a fixed priority
 * order. Within each base it collects etc directories, first those at the base and then those in
 * its subdirectories sorted by compareToolchainPaths. It returns the scripts of the first etc
 * directory that has any. With useMacro, paths inside the build top are rewritten under the
 * MACRO_ANDROID_BUILD_TOP placeholder.
 */
package com.android.tools.asfp.debug

import com.intellij.openapi.util.SystemInfo
import java.nio.file.Files
import java.nio.file.Path

const val MACRO_ANDROID_BUILD_TOP = "\$ANDROID_BUILD_TOP\$"

object RustVisualizerPathResolver {
  fun getRustVisualizerPaths(
    androidBuildTop: String,
    useMacro: Boolean = false,
  ): List<Path> {
    if (androidBuildTop.isBlank()) return emptyList()
    // Unrecognised hosts fall back to linux-x86, the same as Linux.
    val hostOs =
      if (SystemInfo.isLinux) "linux-x86"
      else if (SystemInfo.isMac) "darwin-x86"
      else if (SystemInfo.isWindows) "windows-x86"
      else "linux-x86"

    // Host-specific bases come before generic ones, and once a base yields any script the later
    // bases are not examined.
    val candidates =
      listOf(
        Path.of(androidBuildTop, "prebuilts", "rust-toolchain", hostOs),
        Path.of(androidBuildTop, "prebuilts", "rust", hostOs),
        Path.of(androidBuildTop, "prebuilts", "rust-toolchain"),
        Path.of(androidBuildTop, "prebuilts", "rust"),
      )

    for (rustBase in candidates) {
      if (!Files.isDirectory(rustBase)) continue

      val gdbEtcPaths = mutableListOf<Path>()
      val etcSubdirs = listOf("lib/rustlib/etc", "lib64/rustlib/etc", "rustlib/etc", "etc")
      
      // Check root rustBase
      for (sub in etcSubdirs) {
        val p = rustBase.resolve(sub)
        if (Files.isDirectory(p)) gdbEtcPaths.add(p)
      }

      // Check architecture/version subdirectories
      try {
        // Files.list holds an open stream, so use closes it. Any exception while listing or
        // sorting is swallowed, so the etc directories already found at the root still count.
        Files.list(rustBase).use { stream ->
          stream
            .filter { Files.isDirectory(it) }
            .sorted(Comparator { a, b -> compareToolchainPaths(a, b) })
            .forEach { base ->
              for (sub in etcSubdirs) {
                val p = base.resolve(sub)
                if (Files.isDirectory(p)) gdbEtcPaths.add(p)
              }
            }
        }
      } catch (_: Exception) {}

      for (etcDir in gdbEtcPaths) {
        val paths = mutableListOf<Path>()

        val lldbLookup = etcDir.resolve("lldb_lookup.py")
        // lldb_commands without an extension wins over lldb_commands.py, so at most one commands
        // file is added.
        val lldbCommands =
          if (Files.exists(etcDir.resolve("lldb_commands"))) etcDir.resolve("lldb_commands")
          else if (Files.exists(etcDir.resolve("lldb_commands.py")))
            etcDir.resolve("lldb_commands.py")
          else null

        if (Files.exists(lldbLookup)) paths.add(lldbLookup)
        lldbCommands?.let { paths.add(it) }

        // A directory holding only one of the two scripts still counts as a match; a directory
        // with neither is skipped.
        if (paths.isNotEmpty()) {
          if (useMacro) {
            val topPath = Path.of(androidBuildTop).normalize().toAbsolutePath()
            return paths.map { path ->
              val abs = path.normalize().toAbsolutePath()
              if (abs.startsWith(topPath)) {
                Path.of(MACRO_ANDROID_BUILD_TOP).resolve(topPath.relativize(abs))
              } else path
            }
          }
          return paths
        }
      }
    }
    return emptyList()
  }

  /**
   * Equal names tie and "stable" sorts before everything else. All other names fall through to
   * descending version order.
   */
  internal fun compareToolchainPaths(a: Path, b: Path): Int {
    val aName = a.fileName.toString()
    val bName = b.fileName.toString()
    if (aName == bName) return 0
    if (aName == "stable") return -1
    if (bName == "stable") return 1
    return compareVersionsDescending(aName, bName)
  }

  private fun compareVersionsDescending(a: String, b: String): Int {
    // Fragments that are not integers are dropped, so "rust-1.73.0b" parses to [1, 73], and
    // missing positions count as 0.
    val aParts = a.removePrefix("rust-").split('.', '-').mapNotNull { it.toIntOrNull() }
    val bParts = b.removePrefix("rust-").split('.', '-').mapNotNull { it.toIntOrNull() }
    val maxLen = maxOf(aParts.size, bParts.size)
    for (i in 0 until maxLen) {
      val av = aParts.getOrElse(i) { 0 }
      val bv = bParts.getOrElse(i) { 0 }
      // Reversed so that higher versions sort first: for 1.80.0 against 1.73.0, 73.compareTo(80)
      // is negative.
      if (av != bv) return bv.compareTo(av)
    }
    // Names that are equal numerically, such as "1.73" and "1.73.0", are ordered by reverse string
    // comparison, which keeps the sort deterministic.
    return b.compareTo(a)
  }
}
