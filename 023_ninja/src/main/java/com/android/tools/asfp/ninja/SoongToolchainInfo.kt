package com.android.tools.asfp.ninja

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

@Suppress("MemberVisibilityCanBePrivate", "unused")
data class SoongToolchainInfo(
    /** The device architecture (e.g. "arm64", "arm", "x86_64"). */
    val deviceArch: String,
    /** The device architecture variant (e.g. "armv8-a", "armv7-a-neon"). */
    val deviceArchVariant: String,
    /** The secondary arch when multi-arch is enabled (e.g. "arm" when primary is arm64). */
    val secondArch: String,
    /** The second arch variant. */
    val secondArchVariant: String,
    /** The Clang version directory name; empty when unknown. */
    val clangVersion: String = "",
) {
    companion object {
        /**
         * Its clangVersion is empty, so both resolve methods return null.
         */
        val EMPTY = SoongToolchainInfo(
            deviceArch = "",
            deviceArchVariant = "",
            secondArch = "",
            secondArchVariant = "",
            clangVersion = "",
        )
    }

    /**
     * Resolve the compiler directory path from ANDROID_BUILD_TOP and clang version.
     * Returns e.g. `prebuilts/clang/host/linux-x86/<clangVersion>`
     *
     * @param androidBuildTop the absolute path to the AOSP root
     * @param hostOs the host OS name (default: auto-detected)
     */
    fun resolveCompilerDir(androidBuildTop: Path, hostOs: String = SoongToolchainDiscovery.detectHostOs()): Path? {
        // With no clang version no path is built, so resolveResourceDir also returns null.
        if (clangVersion.isEmpty()) return null
        return androidBuildTop.resolve("prebuilts")
            .resolve("clang")
            .resolve("host")
            .resolve("$hostOs-x86")
            .resolve(clangVersion)
    }

    /**
     * Resolve the resource directory (e.g. `.../lib/clang/19`).
     *
     * @param androidBuildTop the absolute path to the AOSP root
     * @param hostOs the host OS name (default: auto-detected)
     */
    fun resolveResourceDir(androidBuildTop: Path, hostOs: String = SoongToolchainDiscovery.detectHostOs()): Path? {
        val compilerDir = resolveCompilerDir(androidBuildTop, hostOs) ?: return null
        val libClangDir = compilerDir.resolve("lib").resolve("clang")
        // A missing lib/clang directory yields null instead of letting Files.list throw.
        if (!Files.isDirectory(libClangDir)) return null
        try {
            // The listing stream holds an open directory handle, so use closes it. The last
            // subdirectory in path-name order wins, and names compare as text rather than as
            // numbers.
            Files.list(libClangDir).use { entries ->
                return entries
                    .filter { Files.isDirectory(it) }
                    .sorted()
                    .toList()
                    .lastOrNull()
            }
        } catch (e: IOException) {
            // An unreadable directory is treated the same as a missing one.
            return null
        }
    }
}
