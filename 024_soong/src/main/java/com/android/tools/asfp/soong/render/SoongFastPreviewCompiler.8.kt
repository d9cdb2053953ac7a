package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import com.android.tools.asfp.soong.writeAtomically
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

object SoongFastPreviewCompiler {
    /**
     * Builds the kotlinc arguments in one pass. Only the allowed language and codegen flags,
     * normalized version and opt-in flags, and accepted -P options survive.
     */
    fun filterKotlincFlags(rawFlags: List<String>): List<String> {
        val filtered = mutableListOf<String>()
        var i = 0
        // Flags that consume the next argument as their value; both tokens
        // are stripped.
        val twoTokenStrip =
            setOf(
                "-jdk-home",
                "-kotlin-home",
                "-d",
                "-classpath",
                "-cp",
                "-module-name",
                "-jvm-target",
                "-Xfriend-paths",
                "-Xplugin",
            )
        // Two-token flags whose space-separated form is normalized to the
        // `=` form.
        val twoTokenNormalize =
            setOf(
                "-language-version",
                "-api-version",
                "-opt-in",
            )

        while (i < rawFlags.size) {
            val flag = rawFlags[i]
            when {
                flag in twoTokenStrip -> {
                    // A strip flag at the very end has no value, so only the flag itself is
                    // consumed.
                    if (i + 1 < rawFlags.size) i += 2 else i++
                }
                flag in twoTokenNormalize -> {
                    if (i + 1 < rawFlags.size) {
                        // For example, "-language-version", "2.0" becomes "-language-version=2.0".
                        filtered.add("$flag=${rawFlags[i + 1]}")
                        i += 2
                    } else {
                        i++
                    }
                }
                // Response file tokens (`@path`) are not forwarded.
                flag.startsWith("@") -> i++
                flag.startsWith("-Xplugin=") -> i++
                flag == "-Werror" -> i++
                flag.startsWith("-Xfriend-paths=") -> i++
                flag.startsWith("-P ") || flag.startsWith("-Pplugin:") -> {
                    // Both "-P plugin:x" and "-Pplugin:x" yield the payload "plugin:x".
                    val payload = flag.substring(2).trim()
                    if (isAllowedKotlincPluginOption(payload)) {
                        filtered += "-P"
                        filtered += payload
                    }
                    i++
                }
                flag == "-P" -> {
                    if (i + 1 < rawFlags.size) {
                        val payload = rawFlags[i + 1].trim()
                        if (isAllowedKotlincPluginOption(payload)) {
                            filtered += flag
                            filtered += payload
                        }
                        // The value token is consumed even when the option is rejected.
                        i += 2
                    } else {
                        i++
                    }
                }
                // Language and code generation flags that are forwarded as-is:
                flag.startsWith("-opt-in=") ||
                    flag.startsWith("-Xjvm-default=") ||
                    flag == "-Xcontext-receivers" ||
                    flag == "-Xcontext-parameters" ||
                    flag.startsWith("-language-version=") ||
                    flag.startsWith("-api-version=") ||
                    flag.startsWith("-XXLanguage:") ||
                    flag.startsWith("-Xannotation-default-target=") ||
                    flag.startsWith("-Xstring-concat=") ||
                    flag.startsWith("-Xlambdas=") ||
                    flag.startsWith("-Xsam-conversions=") -> {
                    filtered.add(flag)
                    i++
                }
                else -> {
                    // All other flags are dropped.
                    i++
                }
            }
        }
        return filtered
    }
    /**
     * Extracts every `.kt` / `.java` file from [srcJar] into a fresh
     * subdirectory of [destDir], named after the jar and a hash of its
     * absolute path, and returns the list of extracted paths. Entries that
     * would land outside that subdirectory are skipped.
     */
    private fun extractSrcJar(srcJar: Path, destDir: Path): List<Path> {
        if (!srcJar.isRegularFile()) return emptyList()
        // The first 6 bytes give 12 hex characters, so jars that share a file name in different
        // directories get separate folders.
        val digest =
            MessageDigest.getInstance("SHA-256")
                .digest(srcJar.toAbsolutePath().normalize().toString().toByteArray(StandardCharsets.UTF_8))
                .take(6)
                .joinToString("") { "%02x".format(it) }
        val dest = destDir.resolve(sanitizeFileName(srcJar.fileName.toString()) + "-$digest")
        // Removing the old extraction means files from an earlier jar version never linger among
        // the sources.
        dest.toFile().deleteRecursively()

        val extracted = mutableListOf<Path>()
        // Any failure while reading the jar ends extraction quietly. The files already copied are
        // still returned.
        runCatching {
            ZipFile(srcJar.toFile()).use { zipFile ->
                for (entry in zipFile.entries()) {
                    if (entry.isDirectory) continue
                    val name = entry.name
                    if (!name.endsWith(".java") && !name.endsWith(".kt")) continue
                    val target = dest.resolve(entry.name).normalize()
                    // Entries whose normalized path escapes dest, for example through "../", are
                    // skipped.
                    if (!target.startsWith(dest)) continue
                    target.parent.createDirectories()
                    // If the target already exists, as with a duplicate entry name, Files.copy
                    // throws and extraction stops there.
                    zipFile.getInputStream(entry).use { input -> Files.copy(input, target) }
                    extracted.add(target)
                }
            }
        }
        return extracted
    }

    fun packageClassesToJar(
        stagingDir: Path,
        targetJar: Path,
    ) {
        // A missing jar gives 0 as the entry time.
        val previousMtime = targetJar.lastModifiedMillisOrNull() ?: 0L
        writeAtomically(targetJar) { tempJar ->
            ZipOutputStream(Files.newOutputStream(tempJar)).use { zipOut ->
                Files.walk(stagingDir).use { paths ->
                    paths.forEach { path ->
                        if (!path.isRegularFile() || !path.name.endsWith(".class")) return@forEach
                        // Zip entry names use '/' whatever the platform separator is.
                        val relativeForward =
                            stagingDir.relativize(path)
                                .toString()
                                .replace(File.separatorChar, '/')
                        // Every entry is stamped with the old jar's mtime (0 if there was no jar),
                        // so entry times stay the same across repackaging.
                        zipOut.putNextEntry(ZipEntry(relativeForward).apply { time = previousMtime })
                        Files.newInputStream(path).use { it.copyTo(zipOut) }
                        zipOut.closeEntry()
                    }
                }
            }
        }
    }

    // ── Javac flag mapping ───────────────────────────────────────────────────
    /**
     * Derives the javac release target from the Kotlin `-jvm-target` in
     * [kotlincFlags], dropping a leading `1.`.
     */
    internal fun javacReleaseTarget(kotlincFlags: List<String>): String = extractJvmTarget(kotlincFlags).removePrefix("1.")

    /**
     * Reduced javac pass-through. Dropped are:
     *
     *   - flags that [buildJavacArgs] sets itself (`-classpath`, `-cp`,
     *     `--class-path`, `-d`, `-encoding`, `-proc:none`), together with
     *     their value when one follows;
     *   - `-Werror` and Error Prone `-Xep*` flags;
     *   - `-J` options for the javac JVM, except `--xxx` options passed
     *     through `-J`, which are forwarded without the `-J` prefix.
     *
     * All other flags are forwarded.
     */
    internal fun filterJavacFlags(rawFlags: List<String>): List<String> {
        // Split entries that hold several space-separated tokens.
        val tokens = rawFlags.map { it.trim() }
            .filter { it.isNotEmpty() }
            .flatMap { flag ->
                if (flag.contains(' ')) parseCommandLineTokens(flag) else listOf(flag)
            }
        val filtered = mutableListOf<String>()
        var i = 0
        while (i < tokens.size) {
            val flag = tokens[i]
            when {
                // Flags we set ourselves; a following value is skipped too.
                flag == "-proc:none" || flag == "-classpath" || flag == "-cp" || flag == "-d" ||
                    flag == "--class-path" || flag == "-encoding" -> {
                    // Only a following token that does not start with "-" is taken as the value,
                    // so "-d", "-g" drops "-d" but keeps "-g". "-proc:none" never takes a value.
                    if (flag != "-proc:none" && i + 1 < tokens.size && !tokens[i + 1].startsWith("-")) i += 2
                    else i += 1
                }
                flag.startsWith("-encoding=") -> i += 1
                flag == "-Werror" -> i += 1
                flag.startsWith("-Xep") -> i += 1
                // -J<option> passes options to the javac JVM itself. Those are
                // dropped; only `--xxx` options given through `-J` are forwarded.
                flag.startsWith("-J--") -> {
                    // For example, "-J--add-opens=a/b=ALL-UNNAMED" is forwarded as
                    // "--add-opens=a/b=ALL-UNNAMED".
                    filtered.add(flag.removePrefix("-J"))
                    i += 1
                }
                flag == "-J" -> {
                    if (i + 1 < tokens.size) {
                        val next = tokens[i + 1]
                        // The token after "-J" is consumed whether or not it is forwarded.
                        if (next.startsWith("--")) filtered.add(next)
                        i += 2
                    } else i += 1
                }
                flag.startsWith("-J") -> i += 1
                else -> {
                    filtered.add(flag)
                    i += 1
                }
            }
        }
        return filtered
    }

    // Module system flags. When any of them is present, `--release` is
    // replaced by explicit `-source` / `-target`.
    private val MODULE_SYSTEM_FLAGS = listOf(
        "--add-opens",
        "--add-exports",
        "--add-modules",
    )

    internal fun buildJavacArgs(
        bootClasspath: List<Path>,
        classpath: List<Path>,
        stagingDir: Path,
        sources: List<Path>,
        releaseTarget: String = "21",
        javacFlags: List<String> = emptyList(),
    ): List<String> {
        val filteredFlags = filterJavacFlags(javacFlags).toMutableList()

        // `--release` is stripped if module system flags are present.
        val hasModuleSystemFlags = filteredFlags.any { flag ->
            MODULE_SYSTEM_FLAGS.any { m -> flag == m || flag.startsWith("$m=") }
        }

        // Capture any `--release N` already present so we know what target
        // the caller explicitly requested (if any).
        var explicitRelease: String? = null
        var idx = 0
        while (idx < filteredFlags.size) {
            val f = filteredFlags[idx]
            // A "--release" with nothing after it is neither captured nor removed.
            if (f == "--release" && idx + 1 < filteredFlags.size) {
                explicitRelease = filteredFlags[idx + 1]
                // The value is removed before the flag so that idx still points at "--release".
                // The loop continues without advancing, because the next flag has shifted into
                // idx.
                if (hasModuleSystemFlags) {
                    filteredFlags.removeAt(idx + 1)
                    filteredFlags.removeAt(idx)
                    continue
                }
            } else if (f.startsWith("--release=")) {
                explicitRelease = f.removePrefix("--release=")
                if (hasModuleSystemFlags) {
                    filteredFlags.removeAt(idx)
                    continue
                }
            }
            idx++
        }

        // These checks run after any "--release" removal, and they count -source and -target given
        // by the caller.
        val hasSource = filteredFlags.any { it == "-source" || it.startsWith("-source=") }
        val hasTarget = filteredFlags.any { it == "-target" || it.startsWith("-target=") }

        val versionArgs: List<String> = when {
            hasModuleSystemFlags -> {
                // Without --release, javac gets explicit -source/-target,
                // taken from the explicit release or [releaseTarget].
                val targetVer = explicitRelease ?: releaseTarget
                buildList {
                    if (!hasSource) {
                        // For example, with releaseTarget "17" and no caller -source, this adds
                        // "-source", "17".
                        add("-source"); add(targetVer)
                    }
                    if (!hasTarget) {
                        add("-target"); add(targetVer)
                    }
                }
            }
            // A caller's "--release" is still in filteredFlags here, so adding another one would
            // duplicate it.
            explicitRelease != null || hasSource || hasTarget -> {
                // Something else set the target; don't emit --release.
                emptyList()
            }
            else -> listOf("--release", releaseTarget)
        }

        // The order is version arguments, then the fixed output and encoding arguments, then
        // caller flags, with sources last.
        return versionArgs +
            listOf(
                "-cp",
                (bootClasspath + listOf(stagingDir) + classpath).joinToString(File.pathSeparator) { it.toString() },
                "-d",
                stagingDir.toString(),
                "-proc:none",
                "-encoding",
                "UTF-8",
            ) + filteredFlags + sources.map { it.toString() }
    }
}
