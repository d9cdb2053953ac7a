package com.android.tools.asfp.soong.render

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import javax.tools.ToolProvider

/**
 * Fast-preview compiler for Soong projects.
 */
object SoongFastPreviewCompiler {
    // Runs javac in-process when the system compiler is available and the args don't export or
    // open jdk.compiler packages; otherwise runs the host JDK's javac with an argfile.
    private fun compileJava(
        buildTop: Path,
        bootClasspath: List<Path>,
        classpath: List<Path>,
        stagingDir: Path,
        sources: List<Path>,
        releaseTarget: String = "21",
        javacFlags: List<String> = emptyList(),
        cancellation: FastCompileCancellation = FastCompileCancellation.NONE,
    ): CompilerRunResult {
        if (cancellation.isCancelled()) throw CancellationException("javac cancelled")
        val compiler = ToolProvider.getSystemJavaCompiler()
        val javacArgs = buildJavacArgs(bootClasspath, classpath, stagingDir, sources, releaseTarget, javacFlags)
        // Args exporting or opening jdk.compiler packages go to the external javac.
        val targetsJdkCompilerInternals = javacArgs.indices.any { i ->
            val arg = javacArgs[i]
            // Matches both the joined `--add-exports=jdk.compiler/...` form and the two-argument
            // form, where the package is the following element.
            arg.startsWith("--add-exports=jdk.compiler/") ||
                arg.startsWith("--add-opens=jdk.compiler/") ||
                ((arg == "--add-exports" || arg == "--add-opens") &&
                    i + 1 < javacArgs.size && javacArgs[i + 1].startsWith("jdk.compiler/"))
        }
        if (compiler != null && !targetsJdkCompilerInternals) {
            val err = ByteArrayOutputStream()
            // Null input means the default stdin; out and err share one buffer, so diagnostics
            // keep their original interleaving.
            val code = compiler.run(null, err, err, *javacArgs.toTypedArray())
            // The in-process run takes no cancellation hook, so a cancel during compilation is
            // only noticed once it returns, and the finished result is then dropped.
            if (cancellation.isCancelled()) throw CancellationException("javac cancelled")
            return CompilerRunResult(code, err.toString(Charsets.UTF_8))
        }
        // External javac from the host JDK, reading its arguments from an argfile that is
        // deleted afterwards.
        val jdk = HostJdk.resolve(buildTop)
        val javac = jdk.javacCommand
        val argfile = writeArgfile(javacArgs, stagingDir.parent, buildTop)
        return try {
            runProcess(listOf(javac, "@$argfile"), jdk.jdkDir, cancellationCheck = { cancellation.isCancelled() })
        } catch (e: IOException) {
            // A failure to launch javac is reported as exit code 2 with a message instead of being
            // thrown.
            CompilerRunResult(2, "javac invocation failed: ${e.message}")
        } finally {
            // Deletion failures are ignored so they can't replace the result or the original
            // exception.
            runCatching { Files.deleteIfExists(argfile) }
        }
    }

    private fun findFallbackAndroidJar(buildTop: Path): Path? {
        val sdkDir = buildTop.resolve("prebuilts/sdk")
        if (!Files.isDirectory(sdkDir)) return null
        val jars = mutableListOf<Pair<Int, Path>>()
        // Listing errors are swallowed, leaving only the "current" fallbacks.
        runCatching {
            Files.list(sdkDir).use { s ->
                s.iterator().forEach { p ->
                    val name = p.fileName.toString()
                    val version = name.toIntOrNull()
                    if (version != null) {
                        val system = p.resolve("system/android.jar")
                        if (Files.isRegularFile(system)) {
                            jars.add(version to system)
                            // For each numeric API level, system/android.jar wins and public is
                            // not checked.
                            return@forEach
                        }
                        val public = p.resolve("public/android.jar")
                        if (Files.isRegularFile(public)) jars.add(version to public)
                    }
                }
            }
        }
        // The highest numeric level wins; "current" is used only when no numeric directory has a
        // jar.
        return jars.maxByOrNull { it.first }?.second ?: run {
            val current = sdkDir.resolve("current/system/android.jar")
            if (Files.isRegularFile(current)) return current
            val currentPublic = sdkDir.resolve("current/public/android.jar")
            if (Files.isRegularFile(currentPublic)) return currentPublic
            return null
        }
    }

    // Reads `-jvm-target <v>` or `-jvm-target=<v>` from the flags; defaults to 21.
    private fun extractJvmTarget(flags: List<String>): String {
        for (i in flags.indices) {
            val f = flags[i]
            // The first match wins; a trailing `-jvm-target` with no value is skipped and the scan
            // goes on.
            if (f == "-jvm-target" && i + 1 < flags.size) return flags[i + 1]
            // `-jvm-target=` with nothing after it yields an empty string.
            if (f.startsWith("-jvm-target=")) return f.substringAfter("-jvm-target=")
        }
        return "21"
    }

    /**
     * Replaces every character outside `[A-Za-z0-9._-]` with `_`.
     */
    fun sanitizeFileName(name: String): String =
        name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    // Loads the freshness store for [module], runs [block] on it, then saves the store.
    private inline fun <T> withFreshness(
        cacheDir: Path,
        module: String,
        block: (FastPreviewFreshness) -> T,
    ): T {
        val freshness = FastPreviewFreshness(freshnessFile(cacheDir, module))
        try {
            // The store is saved even if block throws, including on cancellation.
            return block(freshness)
        } finally {
            freshness.save()
        }
    }

    /**
     * Throws [CancellationException] if [cancellation] is set or the current thread is
     * interrupted.
     */
    private fun FastCompileCancellation.throwIfCancelled() {
        // Uses isInterrupted, which leaves the thread's interrupt flag set.
        if (isCancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("Fast preview compile cancelled")
        }
    }

    // Returns true if any source unit of [plan] is stale; every unit is checked.
    private fun anyUnitStale(
        plan: RenderPlan,
        normTop: Path,
        contentOverrides: Map<Path, ByteArray>,
        freshness: FastPreviewFreshness,
    ): Boolean =
        plan.sourceUnits.map { unit ->
            freshness.isStale(
                unit.module,
                unitSources(normTop, unit, contentOverrides),
                FastPreviewFreshness.classJars(normTop, candidatesFor(plan, unit.module)),
                contentOverrides,
            )
        }.any { it }

    // Modules of upstream sources that have class jars and are stale.
    private fun staleUpstreamModuleNames(
        plan: RenderPlan,
        normTop: Path,
        freshness: FastPreviewFreshness,
    ): List<String> =
        plan.upstreamSources.filter { up ->
            val jars = FastPreviewFreshness.classJars(normTop, candidatesFor(plan, up.module))
            // Upstream modules with no class jars are never reported stale.
            jars.isNotEmpty() && freshness.isStale(up.module, up.sources.map { resolve(normTop, it) }, jars)
        }.map { it.module }

    // Writes the overridden content of [res] under [stagedSourcesDir] unless it already matches
    // the file on disk, and records the staged path against the original one.
    private fun maybeStageOverride(
        contentOverrides: Map<Path, ByteArray>,
        normTop: Path,
        stagedSourcesDir: Path,
        stagedMappings: LinkedHashMap<Path, Path>,
        res: Path,
    ): Path {
        val normRes = res.toAbsolutePath().normalize()
        // Overrides may be keyed by the raw path or the normalized absolute one, so both are
        // tried.
        val overrideBytes = contentOverrides[res] ?: contentOverrides[normRes] ?: return res
        val matchesDisk = Files.isRegularFile(normRes) &&
            runCatching { Files.readAllBytes(normRes).contentEquals(overrideBytes) }.getOrDefault(false)
        if (matchesDisk) return res
        // Files outside normTop are staged under their file name alone.
        val rel = if (normRes.startsWith(normTop)) normTop.relativize(normRes) else normRes.fileName
        val staged = stagedSourcesDir.resolve(rel)
        Files.createDirectories(staged.parent)
        Files.write(staged, overrideBytes)
        stagedMappings[staged] = res
        return staged
    }

    // Replaces staged paths in compiler output with the original source paths.
    private fun remapCompilerOutput(stagedMappings: LinkedHashMap<Path, Path>, output: String): String {
        var remapped = output
        // Plain text replacement in insertion order, e.g. "/stage/a/B.kt:3: error" becomes
        // "/top/a/B.kt:3: error".
        for ((staged, orig) in stagedMappings) {
            remapped = remapped.replace(staged.toString(), orig.toString())
        }
        return remapped
    }

    private fun addSource(
        contentOverrides: Map<Path, ByteArray>,
        ktFiles: MutableList<Path>,
        javaFiles: MutableList<Path>,
        normTop: Path,
        stagedSourcesDir: Path,
        stagedMappings: LinkedHashMap<Path, Path>,
        res: Path,
        allowMissingIfOverridden: Boolean = false,
    ) {
        val normRes = res.toAbsolutePath().normalize()
        // Only when allowed may an overridden file be missing on disk.
        val hasOverride = allowMissingIfOverridden &&
            (contentOverrides.containsKey(res) || contentOverrides.containsKey(normRes))
        if (!hasOverride && !Files.isRegularFile(res)) return
        val s = res.toString()
        // Files that are neither .kt nor .java are dropped.
        if (s.endsWith(".kt")) {
            ktFiles.add(maybeStageOverride(contentOverrides, normTop, stagedSourcesDir, stagedMappings, res))
        } else if (s.endsWith(".java")) {
            javaFiles.add(maybeStageOverride(contentOverrides, normTop, stagedSourcesDir, stagedMappings, res))
        }
    }

    // Feeds [s] as UTF-8 followed by a zero separator byte into [md].
    private fun digestPut(md: MessageDigest, s: String) {
        md.update(s.toByteArray(StandardCharsets.UTF_8))
        // The zero separator keeps ("ab", "c") and ("a", "bc") from producing the same digest.
        md.update(0.toByte())
    }

    // True for `.kotlin_module` entries directly under META-INF/.
    private fun isRootKotlinModuleEntry(name: String): Boolean =
        name.startsWith("META-INF/") &&
            name.endsWith(".kotlin_module") &&
            !name.removePrefix("META-INF/").contains('/')
}
