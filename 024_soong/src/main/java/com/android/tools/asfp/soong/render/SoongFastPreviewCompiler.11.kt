package com.android.tools.asfp.soong.render

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

internal const val KOTLINC_INTERNAL_ERROR_EXIT = 2

/** Upper bound for one compiler process; a process still running after this is killed. */
internal const val COMPILER_PROCESS_TIMEOUT_MS: Long = 600_000L

// Infrastructure failure: kotlinc's internal-error exit code, or any output line starting with `exception:`.
fun isKotlincInfrastructureFailure(exitCode: Int, output: String): Boolean {
    if (exitCode == KOTLINC_INTERNAL_ERROR_EXIT) return true
    // `trimStart` lets indented `exception:` lines count too.
    return output.lineSequence().any { it.trimStart().startsWith("exception:") }
}

/** @throws IOException on write failure. */
fun writeArgfile(args: List<String>, workDir: Path? = null, forbiddenTreeRoot: Path? = null): Path {
    val resolvedDir = when {
        workDir != null && Files.isDirectory(workDir) -> workDir

        else -> {
            // Otherwise prefer the directory next to `-d`.
            val dirIndex = args.indexOf("-d")
            // A trailing `-d` with no value is treated as absent.
            val outDir = if (dirIndex >= 0 && dirIndex + 1 < args.size) {
                // `Path.of` throws on malformed paths; such a `-d` value falls back to the system
                // temp directory.
                runCatching { Path.of(args[dirIndex + 1]) }.getOrNull()?.toAbsolutePath()?.normalize()
            } else {
                null
            }

            when {
                outDir == null -> null
                forbiddenTreeRoot == null -> {
                    val parent = outDir.parent
                    // A missing -d path must not become the args file's directory; fall back to the
                    // system temp directory instead.
                    when {
                        parent != null && Files.isDirectory(parent) -> parent
                        Files.isDirectory(outDir) -> outDir
                        else -> null
                    }
                }

                else -> {
                    // A -d under the forbidden root fails loudly instead of writing or falling back.
                    val root = forbiddenTreeRoot.toAbsolutePath().normalize()
                    check(!outDir.startsWith(root)) { "writeArgfile must never write next to -d in the tree: $outDir is under $root" }
                    val parent = outDir.parent
                    when {
                        parent != null && Files.isDirectory(parent) -> parent
                        Files.isDirectory(outDir) -> outDir
                        else -> null
                    }
                }
            }
        }
    }

    // This second check also covers a `workDir` that lies under the forbidden root, which the
    // branch above accepts without checking.
    if (resolvedDir != null && forbiddenTreeRoot != null) {
        val root = forbiddenTreeRoot.toAbsolutePath().normalize()
        check(!resolvedDir.toAbsolutePath().normalize().startsWith(root)) { "writeArgfile must never write in the tree: $resolvedDir is under $root" }
    }

    // `createTempFile` picks a unique name, so concurrent calls never overwrite each other's
    // argfile.
    val argfile = if (resolvedDir != null) Files.createTempFile(resolvedDir, "asfp-compiler-", ".args")
    else Files.createTempFile("asfp-compiler-", ".args")

    val content = buildString {
        for (arg in args) {
            append('"')
            for (ch in arg) {
                // Escaping quotes and backslashes lets [parseCommandLineTokens] read each argument
                // back unchanged; for example, `a"b\c` is written as `"a\"b\\c"`.
                if (ch == '"' || ch == '\\') append('\\')
                append(ch)
            }
            append("\"\n")
        }
    }
    Files.writeString(argfile, content, StandardCharsets.UTF_8)
    return argfile
}

/** Splits a `"tok" "tok"` line into tokens; inside quotes a backslash makes the next character literal. */
fun parseCommandLineTokens(text: String): List<String> {
    val tokens = mutableListOf<String>()
    var i = 0
    while (i < text.length) {
        while (i < text.length && text[i].isWhitespace()) i++
        if (i >= text.length) break
        val sb = StringBuilder()
        if (text[i] == '"') {
            i++
            while (i < text.length && text[i] != '"') {
                // A backslash as the very last character is kept literally; an unterminated quote
                // takes the rest of the text as its token.
                if (text[i] == '\\' && i + 1 < text.length) i++
                sb.append(text[i])
                i++
            }
            if (i < text.length && text[i] == '"') i++
        } else {
            while (i < text.length && !text[i].isWhitespace()) {
                sb.append(text[i])
                i++
            }
        }
        // An empty quoted argument `""` still produces an empty token; unquoted tokens get no
        // escape handling.
        tokens += sb.toString()
    }
    return tokens
}

/** Reads an argfile in the format written by [writeArgfile]: one `"`-quoted argument per line with `\` escapes. */
fun readArgfile(argfile: Path): List<String> = parseCommandLineTokens(Files.readString(argfile, StandardCharsets.UTF_8))

// Drops JVM launcher warning lines, plus the blank line that follows the restricted-methods summary.
fun stripJvmLauncherWarnings(output: String): String {
    if (output.isEmpty()) return output
    val lines = output.lines()
    val kept = ArrayList<String>(lines.size)
    var dropTrailingBlankAfterRestricted = false
    for ((i, line) in lines.withIndex()) {
        val trimmed = line.trimEnd()
        when {
            // The blank line is dropped only when it is not the last element, so the empty element
            // that `lines()` yields after a trailing newline survives and the output keeps its
            // final newline.
            dropTrailingBlankAfterRestricted && trimmed.isEmpty() && i < lines.lastIndex -> dropTrailingBlankAfterRestricted = false
            // Any warning line clears the pending blank-line drop unless it is the summary line
            // itself.
            JVM_LAUNCHER_WARNING_PATTERNS.any { it.matches(trimmed) } -> dropTrailingBlankAfterRestricted = RESTRICTED_METHODS_SUMMARY_PATTERN.matches(trimmed)
            else -> {
                dropTrailingBlankAfterRestricted = false
                kept += line
            }
        }
    }
    // `lines()` also splits on `\r\n`, so the result always uses `\n` line endings.
    return kept.joinToString("\n")
}

// Pins JAVA_HOME for the child process when a javaHome is given.
fun runProcess(
    command: List<String>,
    javaHome: Path?,
    timeoutMs: Long = COMPILER_PROCESS_TIMEOUT_MS,
    cancelled: () -> Boolean = { false },
): CompilerRunResult {
    val env = javaHome?.let { mapOf("JAVA_HOME" to it.toString()) } ?: emptyMap()
    val outcome = try {
        ProcessRunner.run(command, env = env, timeoutMs = timeoutMs, cancelled = cancelled)
    } catch (e: CancellationException) {
        // Never turn a cancel into a failure result.
        throw e
    } catch (e: java.io.IOException) {
        // A process that cannot be started is reported with the internal-error exit code, so
        // callers count it as an infrastructure failure.
        return CompilerRunResult(KOTLINC_INTERNAL_ERROR_EXIT, "Process launch failed: ${e.message}")
    }
    val cleaned = stripJvmLauncherWarnings(outcome.output)
    if (outcome.timedOut) {
        // Report the kill as an infrastructure failure through the `exception:` marker.
        return CompilerRunResult(
            KOTLINC_INTERNAL_ERROR_EXIT,
            "$cleaned\nexception: ${command.first()} timed out after ${timeoutMs / 1000}s and was killed",
        )
    }
    return CompilerRunResult(outcome.exitCode, cleaned)
}

private val RESTRICTED_METHODS_SUMMARY_PATTERN =
    Regex("^WARNING: Restricted methods will be blocked in a future release unless native access is enabled$")

// Anchored patterns for JVM launcher warning lines.
private val JVM_LAUNCHER_WARNING_PATTERNS = listOf(
    RESTRICTED_METHODS_SUMMARY_PATTERN,
    Regex("^WARNING: A restricted method in [A-Za-z0-9_.\$]+ has been called$"),
    Regex("^WARNING: (?:java|jdk)\\.[A-Za-z0-9_.\$]+::[A-Za-z0-9_\$]+ has been called by \\S+ in (?:module \\S+|an unnamed module)(?:\\s+\\(.*\\))?$"),
    Regex("^WARNING: A native method in [A-Za-z0-9_.\$]+ has been bound$"),
    Regex("^WARNING: [A-Za-z0-9_.\$]+::[A-Za-z0-9_\$<>]+ is declared in (?:module \\S+|an unnamed module)(?:\\s+\\(.*\\))?$"),
    Regex("^WARNING: Use --enable-native-access=\\S+ to avoid a warning for (?:callers|native methods declared) in this module$"),
    Regex("^WARNING: A terminally deprecated method in sun\\.misc\\.Unsafe has been called$"),
    Regex("^WARNING: sun\\.misc\\.Unsafe::[A-Za-z0-9_\$]+ (?:has been )?called by \\S+.*$"),
    Regex("^WARNING: Please consider reporting this to the maintainers of (?:class|interface) [A-Za-z0-9_.\$]+.*$"),
    Regex("^WARNING: sun\\.misc\\.Unsafe::[A-Za-z0-9_\$]+ will be removed in a future release$"),
)
