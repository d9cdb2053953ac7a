package com.android.tools.asfp.cxx

import com.android.altlang.compdb.NativeCompileCommand
import com.android.tools.asfp.ninja.CompileRow
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Turns donor [CompileRow]s and synthetic include flags into [NativeCompileCommand].
 *
 * The resolver owns the mechanical work of:
 * - absolutizing compiler paths against `ANDROID_BUILD_TOP`,
 * - preserving donor flag lists where possible,
 * - injecting `-resource-dir=...` for synthetic compile commands,
 * - rewriting missing `_afdo-$(VARIANT)/gen/...` include roots to their base variant.
 */
object CompileCommandResolver {
    private const val AFDO_VARIANT_MARKER = "_afdo-"

    /**
     * Matches `_afdo-<variant>` only when `/gen` follows as a whole segment, so `x_afdo-v/gen/y`
     * gives `x/gen/y` but `x_afdo-v/obj` is left alone.
     */
    private val AFDO_GEN_SEGMENT_REGEX = Regex("""_afdo-[^/]+(?=/gen(?:/|$))""")

    /**
     * Build an ASFP provisional compile command for a (file, language) tuple. Uses the
     * borrowed donor row when one is given, else synthesizes a minimal command from
     * the toolchain and the given include directories.
     *
     * Returns null when the toolchain has no resource directory.
     */
    fun buildProvisionalCommand(
        config: AsfpCxxProjectConfig,
        toolchain: ResolvedToolchain,
        borrowedRow: CompileRow?,
        filePath: Path,
        isHeader: Boolean,
        isCpp: Boolean,
        includeDirs: List<Path>,
    ): NativeCompileCommand? {
        val resourceDir = toolchain.resourceDir ?: return null
        val absFile = filePath.toAbsolutePath().normalize()
        val compilerExecutable: String
        val flags = ArrayList<String>()
        if (borrowedRow != null) {
            compilerExecutable = resolveAbsoluteCompilerPath(config.androidBuildTop, borrowedRow.compiler)
            // Donor flags keep their order; only missing AFDO include roots are swapped.
            flags += fallbackMissingAfdoIncludeDirs(borrowedRow.flags, config.androidBuildTop)
        } else {
            compilerExecutable = (if (isCpp) toolchain.clangxx else toolchain.clang)
                ?: if (isCpp) "clang++" else "clang"
            // C++ gets gnu++20, C gets gnu11.
            flags += if (isCpp) "-std=gnu++20" else "-std=gnu11"
            if (isHeader) {
                flags += "-x"
                flags += if (isCpp) "c++-header" else "c-header"
            }
            for (dir in includeDirs) {
                flags += "-I$dir"
            }
        }
        // Appended after donor or synthetic flags, so every provisional command carries it.
        flags += "-resource-dir=$resourceDir"
        return NativeCompileCommand(
            absFile.toFile(),
            absFile.toString(),
            File(compilerExecutable),
            flags,
            config.androidBuildTop.toFile(),
            null,
        )
    }

    /**
     * Minimal fallback flags with a few tree-wide include directories.
     * Returns null when the toolchain has no resource directory.
     */
    fun buildFallbackFlags(config: AsfpCxxProjectConfig, toolchain: ResolvedToolchain): List<String>? {
        val resourceDir = toolchain.resourceDir ?: return null
        val flags = ArrayList<String>()
        flags += "-std=gnu++20"
        flags += "-I" + config.androidBuildTop.resolve("system/core/include")
        flags += "-I" + config.androidBuildTop.resolve("libnativehelper/include_jni")
        flags += "-resource-dir=$resourceDir"
        return flags
    }

    /**
     * Build a synthetic header-only compile command using [donorRow]'s compiler and flags.
     * The header language follows the donor compiler's name, falling back to [isCpp].
     */
    fun toHeaderCommand(
        androidBuildTop: Path,
        headerPath: Path,
        isCpp: Boolean,
        donorRow: CompileRow,
    ): NativeCompileCommand {
        val args = ArrayList<String>(donorRow.flags.size + 2)
        // A compiler ending in `++` is treated as C++ and one ending in `clang` as C. Any other
        // name falls back to [isCpp].
        val donorStartsLikeCxx = donorRow.compiler.endsWith("++")
        val donorStartsLikeC = donorRow.compiler.endsWith("clang")
        val isTreatedAsCpp = if (donorStartsLikeCxx) true else if (donorStartsLikeC) false else isCpp
        // `-x` goes ahead of the donor flags so the header is parsed as a header of the chosen
        // language.
        args += "-x"
        args += if (isTreatedAsCpp) "c++-header" else "c-header"
        // Replace missing _afdo-$(VARIANT)/gen include roots with their base variant.
        args += fallbackMissingAfdoIncludeDirs(donorRow.flags, androidBuildTop)
        return NativeCompileCommand(
            headerPath.toAbsolutePath().normalize().toFile(),
            headerPath.toAbsolutePath().normalize().toString(),
            File(resolveAbsoluteCompilerPath(androidBuildTop, donorRow.compiler)),
            args,
            androidBuildTop.toFile(),
            null,
        )
    }

    fun toNativeCompileCommand(androidBuildTop: Path, row: CompileRow): NativeCompileCommand {
        // The file is resolved through the index, while `row.source` is passed on as written.
        val source = AsfpNinjaIndex.resolveSourcePath(androidBuildTop, row.source)
        return NativeCompileCommand(
            source.toFile(),
            row.source,
            File(resolveAbsoluteCompilerPath(androidBuildTop, row.compiler)),
            fallbackMissingAfdoIncludeDirs(row.flags, androidBuildTop),
            androidBuildTop.toFile(),
            null,
        )
    }

    fun fallbackMissingAfdoIncludeDirs(
        flags: List<String>,
        workingDirectory: Path,
    ): List<String> {
        var rewritten: MutableList<String>? = null
        fun replace(index: Int, value: String) {
            // The copy is made on the first change only, so an unchanged input returns the same
            // list instance.
            val mutable = rewritten ?: flags.toMutableList().also { rewritten = it }
            mutable[index] = value
        }

        var i = 0
        while (i < flags.size) {
            val flag = flags[i]
            // Both -I and -isystem accept split form (`flag`, `path`) and combined form
            // (`flag<path>`); handle both.
            if ((flag == "-I" || flag == "-isystem") && i + 1 < flags.size) {
                val value = flags[i + 1]
                val fixed = baseVariantIncludePath(value, workingDirectory)
                if (fixed != value) replace(i + 1, fixed)
                i += 2
                continue
            }
            val combinedPrefix = when {
                // `-isystem-after` is a separate flag and is not treated as `-isystem` plus a
                // path.
                flag.startsWith("-isystem") && !flag.startsWith("-isystem-after") -> "-isystem"
                flag.startsWith("-I") -> "-I"
                else -> null
            }
            // A bare `-I` or `-isystem` carries no path here and stays unchanged.
            if (combinedPrefix != null && flag.length > combinedPrefix.length) {
                val value = flag.substring(combinedPrefix.length)
                val fixed = baseVariantIncludePath(value, workingDirectory)
                if (fixed != value) replace(i, combinedPrefix + fixed)
            }
            i++
        }
        return rewritten ?: flags
    }

    private fun baseVariantIncludePath(path: String, workingDirectory: Path): String {
        // This cheap check skips the regex for paths with no AFDO marker.
        if (!path.contains(AFDO_VARIANT_MARKER)) return path
        val base = AFDO_GEN_SEGMENT_REGEX.replace(path, "")
        if (base == path) return path
        // An AFDO root that exists is kept. It is replaced only when it is missing and the base
        // root exists, otherwise the original stays. Relative paths resolve against
        // [workingDirectory].
        if (Files.exists(workingDirectory.resolve(path))) return path
        return if (Files.exists(workingDirectory.resolve(base))) base else path
    }

    /** Resolves [compiler] to an absolute path relative to [androidBuildTop] when needed. */
    fun resolveAbsoluteCompilerPath(androidBuildTop: Path, compiler: String): String {
        val trimmed = compiler.trim()
        // A blank compiler stays empty rather than resolving to the build top itself.
        if (trimmed.isEmpty()) return trimmed
        val compilerPath = Path.of(trimmed)
        return if (compilerPath.isAbsolute) {
            compilerPath.normalize().toString()
        } else {
            androidBuildTop.resolve(compilerPath).toAbsolutePath().normalize().toString()
        }
    }
}
