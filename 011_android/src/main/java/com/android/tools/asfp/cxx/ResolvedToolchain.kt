package com.android.tools.asfp.cxx

import com.android.tools.asfp.ninja.SoongToolchainDiscovery
import com.android.tools.asfp.ninja.SoongToolchainInfo
import java.nio.file.Files
import java.nio.file.Path

/**
 * One resolved Soong compiler toolchain: the identity ([info]) plus its resource dir and the
 * absolute paths of the binaries found under the compiler's `bin` directory.
 */
data class ResolvedToolchain(
  val info: SoongToolchainInfo,
  val resourceDir: String?,
  val clang: String?,
  val clangxx: String?,
  val clangd: Path?,
) {
  companion object {
    /**
     * Resolves the toolchain binaries under [compilerDir], or under [info]'s own compiler dir when
     * [compilerDir] is null. The resource dir is taken from [probeResourceDir] run on an executable
     * `clang++`; when that yields nothing (or empty), it falls back to the resource dir found inside
     * the compiler dir. `clangd` is kept only when it is executable.
     */
    fun resolve(
      androidBuildTop: Path,
      info: SoongToolchainInfo,
      hostOs: String,
      compilerDir: Path? = null,
      probeResourceDir: (clangxxPath: String) -> String?,
    ): ResolvedToolchain {
      // An explicit compilerDir takes precedence over info's own dir. Normalizing here makes the
      // bin paths below absolute even for a relative override.
      val dir = (compilerDir ?: info.resolveCompilerDir(androidBuildTop, hostOs))
        ?.toAbsolutePath()?.normalize()
      val bin = dir?.resolve("bin")
      // clang and clang++ paths are kept whether or not they exist; only the probe and clangd
      // check executability.
      val clang = bin?.resolve("clang")?.toAbsolutePath()?.normalize()
      val clangxx = bin?.resolve("clang++")?.toAbsolutePath()?.normalize()
      // An empty probe result counts as no answer, so the compiler-dir lookup still applies. The
      // probe is skipped entirely when clang++ is not executable.
      val resourceDir =
        clangxx?.takeIf { Files.isExecutable(it) }
          ?.let { probeResourceDir(it.toString()) }?.takeIf(String::isNotEmpty)
          ?: dir?.let { SoongToolchainDiscovery.resolveResourceDirInCompilerDir(it) }
            ?.toAbsolutePath()?.normalize()?.toString()
      // clangd is null unless the file is executable.
      val clangd = bin?.resolve("clangd")?.takeIf { Files.isExecutable(it) }
      return ResolvedToolchain(info, resourceDir, clang?.toString(), clangxx?.toString(), clangd)
    }
  }
}
