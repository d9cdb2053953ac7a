package com.android.altlang.compdb

import java.io.File

/**
 * Resolve a command's effective include search paths -> ordered list of directories.
 */
object CompilerSearchPaths {
    private const val QUOTED_SECTION_MARKER = "#include \"...\" search starts here:"
    private const val ANGLED_SECTION_MARKER = "#include <...> search starts here:"
    private const val END_MARKER = "End of search list."

    /** Groups of include search paths; [fromFlags] emits paths in this order. */
    enum class SearchGroup { QUOTED, ANGLED, SYSTEM, SYSROOT, AFTER }

    /** Flags whose path is the following argument. */
    private val SEPARATE_SEARCH_PATH_FLAGS = mapOf(
        "-iquote" to SearchGroup.QUOTED,
        "-I" to SearchGroup.ANGLED,
        "-isystem" to SearchGroup.SYSTEM,
        "--sysroot" to SearchGroup.SYSROOT,
        "-idirafter" to SearchGroup.AFTER,
        "-isystem-after" to SearchGroup.AFTER,
    )

    /** Flags whose path is joined to the flag itself. */
    private val JOINED_SEARCH_PATH_FLAGS = mapOf(
        "-iquote" to SearchGroup.QUOTED,
        "-I" to SearchGroup.ANGLED,
        "-isystem" to SearchGroup.SYSTEM,
        "--sysroot=" to SearchGroup.SYSROOT,
        "-idirafter" to SearchGroup.AFTER,
    )

    /**
     * The argv to give the compiler when probing search paths: the command's arguments minus the
     * executable, stripped as for the IDE.
     */
    fun probeArguments(arguments: List<String>, rawSourceFile: String, sourceFile: File):
        List<String> = CompDbSynthesizer.stripArgsForIde(arguments.drop(1), rawSourceFile, sourceFile)

    /**
     * In-process fast path: derive the ordered list of search paths directly from the command's
     * search-path flags, without spawning the compiler to ask for its built-in defaults.
     */
    fun fromFlags(probeArguments: List<String>, workingDirectory: File): List<CompilerSearchPath> {
        // Keyed in enum order, so the loop below emits groups as QUOTED, ANGLED, SYSTEM, SYSROOT,
        // AFTER whatever order the flags came in.
        val byGroup = SearchGroup.entries.associateWith {
            mutableListOf<String>()
        }
        var i = 0
        while (i < probeArguments.size) {
            val arg = probeArguments[i]
            // Exact matches are checked before joined prefixes, so a bare "-I" takes the next
            // argument rather than yielding an empty path.
            val separate = SEPARATE_SEARCH_PATH_FLAGS[arg]
            if (separate != null) {
                probeArguments.getOrNull(i + 1)?.let { byGroup.getValue(separate).add(it) }
                // Skips the path too; a trailing flag with no path adds nothing and ends the loop.
                i += 2
                continue
            }
            // The first matching prefix wins; an argument matching no flag is ignored.
            JOINED_SEARCH_PATH_FLAGS.entries.firstOrNull { arg.startsWith(it.key) }?.let {
                byGroup.getValue(it.value).add(arg.removePrefix(it.key))
            }
            i++
        }

        // The effective sysroot is the last specified --sysroot; every other flag-named sysroot is
        // superseded, so keep only its implicit usr/include.
        val sysroot = byGroup.getValue(SearchGroup.SYSROOT).lastOrNull()
        // Example: --sysroot /a --sysroot /b leaves only /b/usr/include.
        byGroup.getValue(SearchGroup.SYSROOT).clear()
        if (sysroot != null) byGroup.getValue(SearchGroup.SYSROOT).add("$sysroot/usr/include")

        val result = mutableListOf<CompilerSearchPath>()
        val seen = mutableSetOf<File>()
        for ((group, raw) in byGroup) {
            for (dir in raw) {
                val resolved = resolveAgainst(workingDirectory, dir)
                // Deduplicated on the resolved directory, and the first group wins, so a directory
                // given by both -iquote and -I stays QUOTED only.
                if (seen.add(resolved)) result += CompilerSearchPath(resolved, group == SearchGroup.QUOTED, group)
            }
        }
        return result
    }

    /**
     * Parses the compiler's verbose search-list output; returns an empty list when the list is not
     * terminated by its end marker.
     */
    fun parseSearchList(compilerOutput: String, workingDirectory: File): List<CompilerSearchPath> {
        val result = mutableListOf<CompilerSearchPath>()
        val seen = mutableSetOf<File>()
        var quoted = false
        var inList = false
        for (line in compilerOutput.lineSequence()) {
            when (val trimmed = line.trim()) {
                QUOTED_SECTION_MARKER -> { quoted = true; inList = true }
                ANGLED_SECTION_MARKER -> { quoted = false; inList = true }
                // A complete list ends here; anything after the marker is ignored.
                END_MARKER -> return result
                else -> if (inList && trimmed.isNotEmpty()) {
                    val path = trimmed.removeSuffix(" (framework directory)")
                        .removeSuffix(" (headermap)")
                        .trim()
                    if (path.isEmpty()) continue
                    val resolved = resolveAgainst(workingDirectory, path)
                    if (seen.add(resolved)) {
                        result += CompilerSearchPath(resolved, quoted,
                            if (quoted) SearchGroup.QUOTED else SearchGroup.ANGLED)
                    }
                }
            }
        }
        // Without the end marker, paths already collected are discarded.
        return emptyList()
    }

    /**
     * An absolute path replaces the working directory; /w with ../inc gives /inc.
     */
    private fun resolveAgainst(workingDirectory: File, path: String): File =
        workingDirectory.toPath().resolve(path).normalize().toFile()
}
