package com.android.altlang.compdb

import com.google.gson.stream.JsonWriter
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.getProjectCachePath
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap

/**
 * Synthesizer: translates parsed [NativeCompileCommand]s into a clangd compile database
 * written to the project cache directory.
 *
 * Algorithm:
 * 1. For each command × source file:
 *    - Probe compiler via [CompilerProbeService] to get resource-dir
 *    - Hoist the stripped flags into a shared @rsp response file
 *    - Emit `<compiler> @<rsp> -resource-dir=<probed> <compat-flags> -c <source>`
 * 2. Write atomically to disk.
 *
 * IO contract: [synthesize] performs blocking IO (compiler probe + file write).
 */
object CompDbSynthesizer {

    private const val CACHE_DIR_NAME = "altlang-compdb"
    private const val COMPDB_FILE_NAME = "compile_commands.json"
    private const val RSP_DIR_NAME = "rsp"
    private const val RSP_SUFFIX = ".rsp"
    private const val TMP_SUFFIX = ".tmp"

    /**
     * Last-emitted rsp filenames per synthesizer output directory.
     *
     * We can only reliably map the synthesized compile_commands.json to file names once
     * commands have been coalesced into rsp files. On the next sync, we need that prior
     * mapping before doing any full-directory scan.
     */
    private val previousRspNamesByDir = ConcurrentHashMap<Path, Set<String>>()

    /**
     * After clearing, the next synthesis for a directory falls back to scanning existing rsp
     * files.
     */
    internal fun clearPreviousRspNamesForTests() {
        previousRspNamesByDir.clear()
    }

    private val STRIP_FLAGS_WITHOUT_ARG = setOf(
        "-c",
        "-S",
        "-M",
        "-MM",
        "-MD",
        "-MG",
        "-MP",
        "-MMD",
        "-fprofile-sample-accurate",
        "-fno-profile-sample-accurate",
        "-fsample-profile-use-profi",
        "-enable-trivial-auto-var-init-zero-knowing-it-will-be-removed-from-clang",
    )

    private val STRIP_FLAGS_WITH_ARG = setOf(
        "-o",
        "--output",
        "-MF",
        "-MT",
        "-MQ",
        "-MJ",
        "--serialize-diagnostics",
        "-serialize-diagnostics",
        "-fprofile-sample-use",
        "-fprofile-instr-use",
        "-fprofile-use",
    )

    private val KEPT_FLAGS_WITH_SEPARATE_VALUE = setOf(
        "-I",
        "-isystem",
        "-iquote",
        "-idirafter",
        "-iprefix",
        "-iwithprefix",
        "-iwithprefixbefore",
        "-isysroot",
        "--sysroot",
        "-include",
        "-include-pch",
        "-imacros",
        "-iframework",
        "-isystem-after",
        "-cxx-isystem",
        "-D",
        "-U",
        "-x",
        "-target",
        "--target",
        "-B",
        "-arch",
        "-resource-dir",
        "-working-directory",
        "-gcc-toolchain",
        "--gcc-toolchain",
        "-Xclang",
        "-Xpreprocessor",
        "-Xassembler",
        "-Xlinker",
        "-Xarch_host",
        "-Xarch_device",
        "-mllvm",
        "--param",
    )

    private val SOURCE_FILE_EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "c++", "m", "mm", "s", "S", "asm")

    fun getSynthesizedCompDbDir(project: Project): Path =
        project.getProjectCachePath(CACHE_DIR_NAME)

    fun getSynthesizedCompDbFile(project: Project): Path =
        getSynthesizedCompDbDir(project).resolve(COMPDB_FILE_NAME)

    fun synthesize(project: Project, commands: Sequence<NativeCompileCommand>): SynthesisResult {
        val probe = CompilerProbeService.getInstance()
        val clangdMajor = ActiveCompDbService.getInstance(project).clangdMajor
        val result = synthesizeWithCommandProvider(getSynthesizedCompDbDir(project), commands, clangdMajor) { cmd ->
            probe.resourceDirectory(cmd.compiler.path, cmd.workingDirectory, project)
        }
        return publish(project, result)
    }

    fun synthesize(
        project: Project,
        commands: Sequence<NativeCompileCommand>,
        resourceDirProvider: (String) -> String,
    ): SynthesisResult {
        val clangdMajor = ActiveCompDbService.getInstance(project).clangdMajor
        return publish(
            project,
            synthesize(getSynthesizedCompDbDir(project), commands, clangdMajor, resourceDirProvider),
        )
    }

    fun publish(project: Project, result: SynthesisResult): SynthesisResult {
        val active = ActiveCompDbService.getInstance(project)
        val previous = active.activeSynthesis
        active.activeSynthesis = result
        // Notify on first synthesis regardless of changed flag, and also when a
        // previously-empty synthesis produces actual commands.
        val shouldNotify = result.changed ||
            previous == null ||
            (previous.effectiveCommands.isEmpty() && result.effectiveCommands.isNotEmpty())
        // A disposed project has no usable message bus, but the active synthesis is still
        // recorded.
        if (shouldNotify && !project.isDisposed) {
            project.messageBus.syncPublisher(ActiveCompDbListener.TOPIC).activeCompDbChanged(result)
        }
        return result
    }

    fun synthesize(
        outputDir: Path,
        commands: Sequence<NativeCompileCommand>,
        clangdMajor: Int?,
        resourceDirProvider: (String) -> String,
    ): SynthesisResult {
        // The working directory is not passed to this provider, unlike the probe-based overload.
        return synthesizeWithCommandProvider(outputDir, commands, clangdMajor) { cmd -> resourceDirProvider(cmd.compiler.path) }
    }

    private data class PreparedCommand(
        val normalizedSourcePath: Path,
        val command: NativeCompileCommand,
        val explicitResourceDir: String?,
        val probedResourceDir: String,
        val compatDefines: List<String>,
        val strippedFlags: List<String>,
        val effectiveArguments: List<String>,
    )

    private fun synthesizeWithCommandProvider(
        outputDir: Path,
        commands: Sequence<NativeCompileCommand>,
        clangdMajor: Int?,
        resourceDirProvider: (NativeCompileCommand) -> String,
    ): SynthesisResult {
        /**
         * Must exist before createTempFile below, which does not create parent directories.
         */
        Files.createDirectories(outputDir)
        val compDbFile = outputDir.resolve(COMPDB_FILE_NAME)
        val rspDir = outputDir.resolve(RSP_DIR_NAME)

        /**
         * Sorting by normalized path makes the output order independent of input order. Identical
         * inputs then give byte-identical JSON, and the hash check below reports unchanged.
         */
        val sortedCommands = commands.map { cmd ->
            // Canonicalize here so every later phase (lookup, serialization)
            // operates on the same path representation.
            val normalizedSource = cmd.sourceFile.toPath().toAbsolutePath().normalize()
            Triple(normalizedSource.toString(), normalizedSource, cmd)
        }
            .distinctBy { it.first }
            .sortedBy { it.first }
            .toList()

        // Derived metadata accumulators. These are recomputed on every synthesis pass so they
        // reflect the final flag transform and never describe a stale intermediate stage.
        val compilers = linkedSetOf<String>()
        val effectiveCommands = LinkedHashMap<Path, EffectiveCompileCommand>(sortedCommands.size)

        val preparedCommands = ArrayList<PreparedCommand>(sortedCommands.size)
        for ((_, normalizedSourcePath, cmd) in sortedCommands) {
            if (cmd.compiler.path.isNotEmpty()) {
                compilers.add(cmd.compiler.path)
            }
            val explicitResourceDir = findExplicitResourceDir(cmd.flags)
            // An explicit `-resource-dir`, even the empty malformed form, skips the probe
            // entirely. Nothing is injected, and the explicit value feeds the compat flags.
            val probedResourceDir = if (explicitResourceDir == null) resourceDirProvider(cmd) else ""
            val resourceDirForCompat = explicitResourceDir ?: probedResourceDir
            val strippedFlags = stripArgsForIde(cmd.flags, cmd.rawSourceFile, cmd.sourceFile)
            val compatDefines = ClangSkewCompat.compatFlags(
                resourceDirForCompat,
                clangdMajor,
                hasWerror = strippedFlags.contains("-Werror"),
            ).filterNot { it in strippedFlags }
            val effectiveArguments = buildEffectiveArguments(
                compilerPath = cmd.compiler.path,
                strippedFlags = strippedFlags,
                explicitResourceDir = explicitResourceDir,
                injectedResourceDir = probedResourceDir,
                compatDefines = compatDefines,
                rawSourceFile = cmd.rawSourceFile,
            )

            effectiveCommands[normalizedSourcePath] = EffectiveCompileCommand(
                workingDirectory = cmd.workingDirectory.path,
                arguments = effectiveArguments,
            )

            preparedCommands += PreparedCommand(
                normalizedSourcePath = normalizedSourcePath,
                command = cmd,
                explicitResourceDir = explicitResourceDir,
                probedResourceDir = probedResourceDir,
                compatDefines = compatDefines,
                strippedFlags = strippedFlags,
                effectiveArguments = effectiveArguments,
            )
        }

        val normalizedOutputDir = outputDir.toAbsolutePath().normalize()
        val previousRspNamesFromMetadata = previousRspNamesByDir[normalizedOutputDir]
        /**
         * The first pass for a directory in this process has no recorded names, so every existing
         * .rsp file counts as previous and none is deleted. Later passes use only the recorded
         * set.
         */
        val previousRspNames = previousRspNamesFromMetadata ?: listExistingRspNames(rspDir)

        val rspByFlags = HashMap<List<String>, Path>()
        val referencedRspNames = HashSet<String>()
        /**
         * Created next to compile_commands.json so the final replace can be an atomic rename.
         */
        val tmpFile = Files.createTempFile(outputDir, COMPDB_FILE_NAME, TMP_SUFFIX)

        try {
            Files.newBufferedWriter(tmpFile, StandardCharsets.UTF_8).use { writer ->
                JsonWriter(writer).use { jsonWriter ->
                    jsonWriter.setIndent("  ")
                    jsonWriter.beginArray()

                    for (prepared in preparedCommands) {
                        val cmd = prepared.command
                        val strippedFlags = prepared.strippedFlags
                        val rspFile = if (strippedFlags.isEmpty()) {
                            null
                        } else {
                            // Commands with identical stripped flag lists share one rsp file. The
                            // name is the content hash, so the same flags map to the same file
                            // across passes.
                            rspByFlags.getOrPut(strippedFlags) {
                                ensureRspFile(rspDir, strippedFlags)
                            }.also { referencedRspNames.add(it.fileName.toString()) }
                        }
                        val finalArgs = buildSynthesizedEntryArguments(
                            compilerPath = cmd.compiler.path,
                            rspFile = rspFile,
                            explicitResourceDir = prepared.explicitResourceDir,
                            probedResourceDir = prepared.probedResourceDir,
                            compatDefines = prepared.compatDefines,
                            rawSourceFile = cmd.rawSourceFile,
                        )

                        jsonWriter.beginObject()
                        jsonWriter.name("directory").value(cmd.workingDirectory.path)
                        jsonWriter.name("file").value(cmd.rawSourceFile)
                        jsonWriter.name("arguments")
                        jsonWriter.beginArray()
                        for (arg in finalArgs) {
                            jsonWriter.value(arg)
                        }
                        jsonWriter.endArray()
                        jsonWriter.endObject()
                    }

                    jsonWriter.endArray()
                }
            }

            val previousHash = if (Files.isRegularFile(compDbFile)) sha256(compDbFile) else null
            // Whole-file SHA-256 comparison. An unchanged result leaves the existing file
            // untouched, and the temp file is discarded in the finally block.
            val changed = previousHash == null || !sha256(tmpFile).contentEquals(previousHash)

            if (changed) {
                atomicReplace(tmpFile, compDbFile)
            }

            // Recorded before GC so the next pass in this process retains exactly what the file
            // now on disk references, instead of rescanning the directory.
            previousRspNamesByDir[normalizedOutputDir] = referencedRspNames.toSet()

            // Clean up stale rsp files after all IO succeeds, retaining those referenced
            // by the previous synthesis. An empty synthesis retains none.
            val retainedRspNames = if (sortedCommands.isEmpty()) {
                emptySet()
            } else {
                // Rsp files named by the previous synthesis are kept for one more pass, because a
                // reader may still hold the old compile_commands.json that points at them; they
                // are deleted on the pass after.
                referencedRspNames + previousRspNames
            }
            gcUnreferencedRspFiles(rspDir, retainedRspNames)

            return SynthesisResult(
                compDbFile = compDbFile,
                entryCount = sortedCommands.size,
                compilers = compilers,
                changed = changed,
                effectiveCommands = effectiveCommands,
                referencedRspNames = referencedRspNames,
            )
        } finally {
            // After a successful move the temp path no longer exists, so this deletes only a
            // leftover from a skipped replace or a failure.
            Files.deleteIfExists(tmpFile)
        }
    }

    /**
     * Removes flags that are irrelevant or harmful for IDE indexing:
     * - Build-system metadata (-c, -S, -M, -MM, -MD, -MG, -MMD, -MF, -MT, -MQ, -MP, -MJ)
     * - Output path (-o, --output) and serialized diagnostics
     * - Source file path — all variants: original (may be relative) and
     *   resolved absolute path
     * - PGO/profile flags (-fprofile-*)
     *
     * Explicit include/define/language/backend flags such as -I/-isystem/-D/-U/-x and
     * multi-word forms like --sysroot/--target are preserved.
     *
     * NOT stripped: -std/-stdlib/-x/-arch/-target and all value-bearing flags that
     * clangd needs for language-standard, dialect, or backend resolution.
     */
    fun stripArgsForIde(
        args: List<String>,
        sourceFile: String? = null,
        resolvedSourceFile: File? = null,
    ): List<String> {
        if (args.isEmpty()) return emptyList()

        // Pre-compute normalized forms for efficient source-file matching.
        // Avoids re-normalizing across the loop iterations.
        val normalizedSourceFile = sourceFile?.takeIf { it.isNotEmpty() }?.let { normalizePath(it) }
        val normalizedResolvedPath = resolvedSourceFile?.path?.takeIf { it.isNotEmpty() }?.let { normalizePath(it) }

        // Parallel flag array marking bare positionals, so trailing ones can be trimmed.
        val result = ArrayList<String>(args.size)
        val isPositional = BooleanArray(args.size)
        var i = 0
        while (i < args.size) {
            val arg = args[i]

            when {
                arg in STRIP_FLAGS_WITHOUT_ARG -> {
                    i++
                }

                arg in STRIP_FLAGS_WITH_ARG -> {
                    // Skips the flag and its value. If the flag is the last argument, the loop
                    // simply ends.
                    i += 2
                }

                // Reached only for attached forms such as `-MFdeps.d` or `-ofoo.o`, because the
                // bare spellings matched the sets above first.
                isAttachedStripFlag(arg) -> {
                    i++
                }

                arg in KEPT_FLAGS_WITH_SEPARATE_VALUE -> {
                    result.add(arg)
                    // The value is copied without classification. For example, `-include pch.c`
                    // keeps `pch.c` instead of having it stripped as a source file by extension,
                    // and `-x c` is not marked positional. A trailing flag with no value is kept
                    // alone.
                    if (i + 1 < args.size) result.add(args[i + 1])
                    i += 2
                }

                normalizedSourceFile != null && isMatchingSource(arg, sourceFile, normalizedSourceFile) -> {
                    i++
                }

                resolvedSourceFile != null && normalizedResolvedPath != null &&
                    isMatchingSource(arg, resolvedSourceFile.path, normalizedResolvedPath) -> {
                    i++
                }

                // Any remaining bare path with a source extension is dropped, even if it names a
                // different file than this command's source.
                !arg.startsWith("-") && !arg.startsWith("@") && hasSourceFileExtension(arg) -> {
                    i++
                }

                else -> {
                    val t = result.size
                    result.add(arg)
                    if (!arg.startsWith("-") && !arg.startsWith("@")) {
                        // This is a bare positional (not a flag, not an rsp reference).
                        isPositional[t] = true
                    }
                    i++
                }
            }
        }

        // Trim trailing bare positionals; the source file itself is emitted separately.
        var trimEnd = result.size
        // Only positionals at the end are trimmed. For example, `[-O2, foo.o, -Wall, bar.o]`
        // becomes `[-O2, foo.o, -Wall]`, and `foo.o` survives because a flag follows it.
        while (trimEnd > 0 && isPositional[trimEnd - 1]) {
            trimEnd--
        }
        if (trimEnd < result.size) {
            // Copied so the returned list does not hold a view of the larger buffer.
            return result.subList(0, trimEnd).toList()
        }
        return result
    }

    private fun isAttachedStripFlag(arg: String): Boolean =
        arg.startsWith("-MF") ||
        arg.startsWith("-MT") ||
        arg.startsWith("-MQ") ||
        arg.startsWith("-MJ") ||
        arg.startsWith("--output=") ||
        arg.startsWith("-fprofile-sample-use=") ||
        arg.startsWith("-fprofile-instr-use=") ||
        arg.startsWith("-fprofile-use=") ||
        (
            arg.startsWith("-o") &&
                !arg.startsWith("-objcmt") // -objcmt* are Objective-C migration codegen flags, not -o
            )

    /**
     * Matches a candidate flag [arg] against a source file using exact normalized path
     * comparison. Also handles relative-vs-absolute: normalized [normalizedSourceFile]
     * must match exactly, or one must be a path-suffix of the other.
     */
    private fun isMatchingSource(
        arg: String,
        rawSourceFile: String?,
        normalizedSourceFile: String,
    ): Boolean {
        // The exact raw match is checked first, so a raw source string is stripped even if it
        // starts with `-` or `@`.
        if (arg == rawSourceFile) return true
        if (arg.startsWith("-") || arg.startsWith("@")) return false
        val normalizedArg = normalizePath(arg)
        // Suffix matching on a `/` boundary makes `src/a.c` match `/w/src/a.c` in either
        // direction, but `xa.c` does not match `a.c`.
        return normalizedArg == normalizedSourceFile ||
            normalizedSourceFile.endsWith("/$normalizedArg") ||
            normalizedArg.endsWith("/$normalizedSourceFile")
    }

    /**
     * Returns true if the basename of [arg] ends with a recognized C/C++ source file
     * extension. This is the last-resort fallback for source files not matched by
     * `sourceFile` or `resolvedSourceFile`.
     *
     * Only the extension after the last dot is checked against [SOURCE_FILE_EXTENSIONS].
     */
    private fun hasSourceFileExtension(arg: String): Boolean {
        val lastSlash = maxOf(arg.lastIndexOf('/'), arg.lastIndexOf('\\'))
        val base = if (lastSlash >= 0) arg.substring(lastSlash + 1) else arg
        val dot = base.lastIndexOf('.')
        // A dot at index 0 (for example `.c`) or no dot at all means no extension. The lookup is
        // case-sensitive, which is why both `s` and `S` are listed.
        if (dot <= 0) return false
        return base.substring(dot + 1) in SOURCE_FILE_EXTENSIONS
    }

    private fun normalizePath(path: String): String {
        return try {
            // Paths.get can throw on strings that are not valid paths for this platform. Those
            // fall back to separator replacement only.
            Paths.get(path).normalize().toString().replace('\\', '/')
        } catch (e: Exception) {
            path.replace('\\', '/')
        }
    }

    /**
     * Builds the full clangd compile command arguments:
     * `<compiler> <stripped-flags...> [-resource-dir=<dir>] <compat-flags> -c <source>`
     *
     * The stripped flags are passed as individual arguments, not wrapped in an @rsp file.
     * The @rsp form is only produced by [buildSynthesizedEntryArguments].
     */
    fun buildEffectiveCommand(
        command: NativeCompileCommand,
        resourceDir: String?,
        clangdMajor: Int?,
    ): List<String> {
        val strippedFlags = stripArgsForIde(command.flags, command.rawSourceFile, command.sourceFile)
        val explicitResourceDir = findExplicitResourceDir(command.flags)
        // A null resourceDir means no injection, and compat flags are then computed from an empty
        // directory.
        val injectedResourceDir = if (explicitResourceDir == null) resourceDir.orEmpty() else ""
        val compatDefines = ClangSkewCompat.compatFlags(
            resourceDir = explicitResourceDir ?: injectedResourceDir,
            clangdMajor = clangdMajor,
            hasWerror = strippedFlags.contains("-Werror"),
        ).filterNot { it in strippedFlags }
        return buildEffectiveArguments(
            compilerPath = command.compiler.path,
            strippedFlags = strippedFlags,
            explicitResourceDir = explicitResourceDir,
            injectedResourceDir = injectedResourceDir,
            compatDefines = compatDefines,
            rawSourceFile = command.rawSourceFile,
        )
    }

    private fun buildEffectiveArguments(
        compilerPath: String,
        strippedFlags: List<String>,
        explicitResourceDir: String?,
        injectedResourceDir: String,
        compatDefines: List<String>,
        rawSourceFile: String,
    ): List<String> {
        val arguments = ArrayList<String>(strippedFlags.size + 6)

        if (compilerPath.isNotEmpty()) {
            arguments.add(compilerPath)
        }

        arguments.addAll(strippedFlags)

        // Inject resource-dir only if the original command didn't already include one.
        if (explicitResourceDir == null && injectedResourceDir.isNotEmpty()) {
            arguments.add("-resource-dir=$injectedResourceDir")
        }

        arguments.addAll(compatDefines)
        arguments.add("-c")
        if (rawSourceFile.isNotEmpty()) {
            arguments.add(rawSourceFile)
        }

        return arguments
    }

    /**
     * Formats a single compile flag for writing into an @rsp response file.
     *
     * Flags that are empty or contain whitespace, quotes, backslashes or `#` are
     * wrapped in double quotes, with `\` and `"` escaped by a backslash. All other
     * flags are written unchanged.
     */
    fun formatRspArg(arg: String): String {
        // An empty flag is always quoted, as `""`, so it survives parsing as an empty token
        // instead of vanishing.
        if (arg.isNotEmpty() && !needsRspQuoting(arg)) return arg

        // Quote: escape backslash and double-quote, wrap in double-quotes
        val sb = StringBuilder(arg.length + 4)
        sb.append('"')
        for (ch in arg) {
            when (ch) {
                '\\', '"' -> sb.append('\\')
                else -> {}
            }
            sb.append(ch)
        }
        sb.append('"')
        return sb.toString()
    }

    private fun needsRspQuoting(arg: String): Boolean =
        arg.any { ch -> ch.isWhitespace() || ch == '"' || ch == '\'' || ch == '\\' || ch == '#' }

    /**
     * Formats a list of flags as an @rsp file content string using [formatRspArg]
     * quoting. Each flag is written on its own line.
     */
    fun formatRspContent(flags: List<String>): String =
        buildString {
            for (flag in flags) {
                append(formatRspArg(flag))
                append('\n')
            }
        }

    /**
     * Parses the content of an @rsp file into a list of individual flag tokens.
     *
     * Supports the clang/gcc response-file subset:
     * - Whitespace-delimited tokens
     * - Double-quoted tokens with backslash escapes (`\"`, `\\`)
     * - Single-quoted tokens
     * - Backslash escaping outside quotes
     */
    fun parseRspContent(content: String): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var pos = 0
        val len = content.length
        var hasStartedToken = false

        while (pos < len) {
            // Skip whitespace
            if (!hasStartedToken) {
                while (pos < len && content[pos].isWhitespace()) pos++
                if (pos >= len) break
                hasStartedToken = true
            }

            when {
                // A lone backslash as the very last character fails this check and is kept
                // literally by the else branch.
                pos + 1 < len && content[pos] == '\\' -> {
                    // Backslash escape outside quotes
                    pos++
                    current.append(content[pos])
                    pos++
                }
                // Quoted text joins whatever precedes and follows it in the same token, so `a"b
                // c"d` becomes `ab cd`. An unterminated quote runs to the end of the content.
                content[pos] == '"' || content[pos] == '\'' -> {
                    val quote = content[pos]
                    pos++ // skip opening quote
                    while (pos < len && content[pos] != quote) {
                        if (content[pos] == '\\' && pos + 1 < len) {
                            pos++ // skip backslash, take next char literally
                        }
                        current.append(content[pos])
                        pos++
                    }
                    if (pos < len) pos++ // skip closing quote
                }
                content[pos].isWhitespace() -> {
                    tokens.add(current.toString())
                    current.clear()
                    hasStartedToken = false
                    pos++
                }
                else -> {
                    current.append(content[pos])
                    pos++
                }
            }
        }

        // Flushes the final token when the content has no trailing whitespace. A trailing `""`
        // still yields an empty token, because the quote started it.
        if (hasStartedToken) {
            tokens.add(current.toString())
        }

        return tokens
    }

    /**
     * Reads and parses a synthesized @rsp file, returning the flag list.
     * Used by callers that need individual flag access.
     */
    fun readRspFile(rspFile: Path): List<String> {
        val content = Files.readString(rspFile, StandardCharsets.UTF_8)
        return parseRspContent(content)
    }

    /**
     * Expands @rsp references in [arguments] by inlining their contents.
     * Non-@rsp tokens are passed through unchanged.
     */
    fun expandArguments(arguments: List<String>): List<String> {
        val expanded = mutableListOf<String>()
        for (arg in arguments) {
            // A bare `@`, an unparsable path or a missing file passes through unchanged. Expansion
            // is one level: `@` tokens inside an rsp file are not expanded again.
            if (arg.startsWith("@") && arg.length > 1) {
                val rspPath = runCatching { Paths.get(arg.substring(1)) }.getOrNull()
                if (rspPath != null && Files.isRegularFile(rspPath)) {
                    expanded.addAll(readRspFile(rspPath))
                    continue
                }
            }
            expanded.add(arg)
        }
        return expanded
    }

    /**
     * Builds a synthesized compile entry for `compile_commands.json`.
     *
     * This path only exists once duplicate file rows have already been coalesced:
     * multiple source rows may share one @rsp file, but the serialized entry must still
     * point at its own translation unit via the JSON `file` field.
     */
    private fun buildSynthesizedEntryArguments(
        compilerPath: String,
        rspFile: Path?,
        explicitResourceDir: String?,
        probedResourceDir: String,
        compatDefines: List<String>,
        rawSourceFile: String,
    ): List<String> {
        val arguments = ArrayList<String>(8)

        if (compilerPath.isNotEmpty()) {
            arguments.add(compilerPath)
        }

        // Absolute and normalized so clangd finds the rsp file regardless of the entry's
        // `directory`.
        rspFile?.let { arguments.add("@${it.toAbsolutePath().normalize()}") }

        if (explicitResourceDir == null && probedResourceDir.isNotEmpty()) {
            arguments.add("-resource-dir=$probedResourceDir")
        }

        arguments.addAll(compatDefines)
        arguments.add("-c")
        if (rawSourceFile.isNotEmpty()) {
            arguments.add(rawSourceFile)
        }

        return arguments
    }

    private fun ensureRspFile(rspDir: Path, strippedFlags: List<String>): Path {
        val rspContent = formatRspContent(strippedFlags)
        val rspBytes = rspContent.toByteArray(StandardCharsets.UTF_8)
        val hash = sha256Hex(rspBytes)
        val rspFile = rspDir.resolve("$hash$RSP_SUFFIX")

        // The name is the content hash, so an existing file of that name is taken to hold these
        // exact bytes and is not rewritten.
        if (Files.isRegularFile(rspFile)) return rspFile

        Files.createDirectories(rspDir)
        // The temp file is created in the target directory so the following move stays on one
        // filesystem and can be atomic.
        val tmpRsp = Files.createTempFile(rspDir, hash, TMP_SUFFIX)
        try {
            Files.write(tmpRsp, rspBytes)
            atomicReplace(tmpRsp, rspFile)
        } finally {
            Files.deleteIfExists(tmpRsp)
        }
        return rspFile
    }

    private fun listExistingRspNames(rspDir: Path): Set<String> {
        if (!Files.isDirectory(rspDir)) return emptySet()
        // A listing failure yields an empty set, so on this pass only the newly referenced files
        // are retained.
        return runCatching {
            Files.list(rspDir).use { entries ->
                entries
                    .map { it.fileName.toString() }
                    .filter { it.endsWith(RSP_SUFFIX) }
                    .toList()
                    .toSet()
            }
        }.getOrElse { emptySet() }
    }

    private fun gcUnreferencedRspFiles(rspDir: Path, referencedRspNames: Set<String>) {
        if (!Files.isDirectory(rspDir)) return

        val existing = runCatching {
            // If the directory cannot be listed, collection is skipped and nothing is deleted.
            Files.list(rspDir).use { it.toList() }
        }.getOrElse { return }

        for (entry in existing) {
            val fileName = entry.fileName.toString()
            if (!fileName.endsWith(RSP_SUFFIX) || fileName in referencedRspNames) continue
            runCatching { Files.deleteIfExists(entry) }
        }

        // The directory is removed only when nothing is retained. Deleting a non-empty directory
        // throws, and that error is ignored.
        if (referencedRspNames.isEmpty()) {
            runCatching { Files.deleteIfExists(rspDir) }
        }
    }

    private fun atomicReplace(source: Path, target: Path) {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            // Some filesystems reject ATOMIC_MOVE. The fallback still replaces the target, but the
            // swap is not a single rename.
            thisLogger().warn("Atomic move failed for $target, falling back to non-atomic replace", e)
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Returns the value of an existing explicit `-resource-dir` flag in [args].
     * An empty string means the flag is present but malformed (e.g. trailing `-resource-dir`).
     */
    private fun findExplicitResourceDir(args: List<String>): String? {
        for (i in args.indices) {
            val arg = args[i]
            // The first `-resource-dir` occurrence in either spelling wins; later ones are
            // ignored.
            if (arg == "-resource-dir" && i + 1 < args.size) {
                return args[i + 1]
            }
            if (arg == "-resource-dir") {
                // Trailing -resource-dir without value — malformed
                return ""
            }
            if (arg.startsWith("-resource-dir=")) {
                return arg.removePrefix("-resource-dir=")
            }
        }
        return null
    }

    private fun sha256(file: Path): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buf = ByteArray(8192)
            var n: Int
            while (input.read(buf).also { n = it } != -1) {
                digest.update(buf, 0, n)
            }
        }
        return digest.digest()
    }

    private fun sha256Hex(bytes: ByteArray): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
