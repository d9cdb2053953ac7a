package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * Compiles a module's edited source files for fast preview and publishes the result as an
 * overlay jar that is spliced onto the render classpath.
 */
object SoongFastPreviewCompiler {

    /** Upper bound on the number of source files for one fast compile. */
    const val MAX_FAST_COMPILE_SOURCES = 300

    /** Default bound on how long a compile waits for the per-module JVM lock. */
    const val DEFAULT_LOCK_TIMEOUT_MS: Long = 30_000

    /** Upper bound on the number of upstream source files taken into account. */
    const val MAX_UPSTREAM_SOURCES = 2000

    /** Lock timeout for the freshness queries. */
    private const val QUERY_LOCK_TIMEOUT_MS: Long = 2_000

    /** Live-lock entries in [jvmLocks]. */
    internal fun activeLockCountForTests(): Int = jvmLocks.size

    /** Per-module compile locks. */
    private val jvmLocks = ConcurrentHashMap<String, JvmKeyLock>()

    /** A lock together with the number of threads waiting for it. */
    private class JvmKeyLock {
        val lock = ReentrantLock()
        var waiters: Int = 0
    }

    /** `kotlinc` plugin ids that are not supported for fast compiles. */
    private val BLOCKED_KOTLINC_PLUGIN_IDS: Set<String> = setOf(
        "com.android.strictdeps",
        "org.jetbrains.kotlin.jvm.abi",
        "org.jetbrains.kotlin.kapt3",
    )

    /** Java module-system flags. */
    private val MODULE_SYSTEM_FLAGS: List<String> = listOf(
        "--add-exports",
        "--add-opens",
        "--add-reads",
        "--patch-module",
        "--system",
    )

    /** Where this module's fast-path overlay jar lives. */
    fun overlayJarPath(cacheDir: Path, module: String): Path =
        fastPreviewDir(cacheDir).resolve(sanitizeFileName(module)).resolve("fast-overlay.jar")

    /** Per-module fast-preview work dir. */
    private fun moduleWorkDir(cacheDir: Path, module: String): Path =
        fastPreviewDir(cacheDir).resolve(sanitizeFileName(module))

    /** The per-module freshness manifest ([FastPreviewFreshness]). */
    private fun freshnessFile(cacheDir: Path, module: String): Path =
        moduleWorkDir(cacheDir, module).resolve("freshness.txt")

    /** The `<cacheDir>/fast-preview` work dir the overlay jar lands in. */
    private fun fastPreviewDir(cacheDir: Path): Path =
        if (cacheDir.fileName?.toString() == "fast-preview") cacheDir else cacheDir.resolve("fast-preview")

    /** The directory that holds the `fast-preview` work dir. */
    private fun resolveCheckoutRoot(cacheDir: Path): Path =
        if (cacheDir.fileName?.toString() == "fast-preview") cacheDir.parent ?: cacheDir else cacheDir

    /**
     * Extraction dirs sit beside fast-preview, e.g. cacheDir ".../c/fast-preview" or ".../c" both
     * give ".../c/aars".
     */
    private fun resolveAarExtractor(cacheDir: Path): AarResExtractor =
        AarResExtractor(resolveCheckoutRoot(cacheDir).resolve("aars"))

    private fun resolveResZipExtractor(cacheDir: Path): ResourceZipExtractor =
        ResourceZipExtractor(resolveCheckoutRoot(cacheDir).resolve("res-zips"))

    private fun resolveRSynthDir(cacheDir: Path): Path =
        resolveCheckoutRoot(cacheDir).resolve("r-synth")

    /**
     * Applies [overlayJar] to [inputs]: the overlay goes first on every classpath, and the
     * [compiledModules] are removed from the goals to build and the stale modules.
     */
    @JvmOverloads
    fun applyOverlay(inputs: RenderInputs, overlayJar: Path, compiledModules: Set<String> = emptySet()): RenderInputs {
        // Normalized once so the three classpath filters below all compare against the same form.
        val normOverlay = overlayJar.toAbsolutePath().normalize()
        // Merged-stage jars are dropped from the project classpath along with any earlier copy of the overlay.
        val unmergedProjectJars = inputs.projectClassPath.filterNot {
            // Paths are compared after normalizing, so an earlier copy of the overlay is dropped
            // even if spelled differently, and applying the overlay twice never lists it twice.
            it.toAbsolutePath().normalize() == normOverlay || ImplJarLocator.isMergedStage(it)
        }
        // The overlay goes first so its classes take precedence over older copies of the same
        // classes in later jars.
        val newProjectClassPath = listOf(normOverlay) + unmergedProjectJars
        val newListClassPath = listOf(normOverlay) + inputs.listClassPath.filterNot { it.toAbsolutePath().normalize() == normOverlay }
        val newClassPath = listOf(normOverlay) + inputs.classPath.filterNot { it.toAbsolutePath().normalize() == normOverlay }
        val newGoalsToBuild =
            if (compiledModules.isNotEmpty()) inputs.goalsToBuild.filterNot { it in compiledModules } else inputs.goalsToBuild
        val newStale =
            if (compiledModules.isNotEmpty()) inputs.stale.filterNot { it in compiledModules } else inputs.stale
        return inputs.copy(
            classPath = newClassPath,
            projectClassPath = newProjectClassPath,
            listClassPath = newListClassPath,
            goalsToBuild = newGoalsToBuild,
            stale = newStale,
        )
    }

    /** Applies [overlayJar] to [inputs], treating every source unit module of [plan] as compiled. */
    fun applyOverlay(plan: RenderPlan, inputs: RenderInputs, overlayJar: Path): RenderInputs =
        applyOverlay(inputs, overlayJar, plan.sourceUnits.map { it.module }.toSet())

    /**
     * The root module is matched before the classpath entries. Returns null if neither matches.
     */
    private fun candidatesFor(plan: RenderPlan, module: String): JarCandidates? =
        if (module == plan.root.module) plan.root else plan.classpath.firstOrNull { it.module == module }

    /**
     * Absolute paths are kept and relative ones are resolved against top. Both are normalized so
     * distinct can merge duplicates.
     */
    private fun resolve(top: Path, p: Path): Path =
        if (p.isAbsolute) p.normalize() else top.resolve(p).normalize()

    /**
     * Resource files under [dir], plus the overridden paths inside it; sorted. When
     * [afterMtimeMs] is set, only files modified after it are taken from disk.
     */
    private fun collectResourceFiles(
        dir: Path,
        contentOverrides: Map<Path, ByteArray>,
        afterMtimeMs: Long? = null,
    ): List<Path> {
        val normDir = dir.toAbsolutePath().normalize()
        // A missing resource directory yields no files rather than an error.
        if (!Files.isDirectory(normDir)) {
            return emptyList()
        }
        // Any failure during the walk discards every on-disk file of this directory, not just the
        // failing one.
        val onDisk = runCatching {
            Files.walk(normDir).use { stream ->
                stream.filter { path ->
                    Files.isRegularFile(path) &&
                        ResourceDirRJarSynthesizer.isResourceInputPath(normDir, path) &&
                        (afterMtimeMs == null || Files.getLastModifiedTime(path).toMillis() > afterMtimeMs)
                }.toList()
            }
        }.getOrDefault(emptyList())
        if (contentOverrides.isEmpty()) {
            return onDisk.sorted()
        }
        // Overridden paths count even if absent on disk, but only when under this directory and a
        // resource input. The mtime filter never applies to them.
        val overridden = contentOverrides.keys
            .map { it.toAbsolutePath().normalize() }
            .filter { it.startsWith(normDir) && ResourceDirRJarSynthesizer.isResourceInputPath(normDir, it) }
        // An overridden file may also be on disk, hence distinct. The sort gives a stable order.
        return (onDisk + overridden).distinct().sorted()
    }

    private fun unitResourceFiles(
        top: Path,
        unit: RenderSourceUnit,
        contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): List<Path> =
        unit.resourceDirs.flatMap { resDir -> collectResourceFiles(resolve(top, resDir), contentOverrides) }.distinct()

    /**
     * Source paths come before resource files; a path listed in both appears once.
     */
    private fun unitSources(
        top: Path,
        unit: RenderSourceUnit,
        contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): List<Path> =
        (unit.sources.map { resolve(top, it) } + unitResourceFiles(top, unit, contentOverrides)).distinct()

    /**
     * Whether [plan] needs a fast compile: a source unit is still to be built or stale, an
     * overlay jar already exists, or the freshness manifest reports a stale unit.
     */
    fun needsFastCompile(
        buildTop: Path,
        cacheDir: Path,
        plan: RenderPlan,
        inputs: RenderInputs,
        contentOverrides: Map<Path, ByteArray>,
    ): Boolean {
        // With no source units there is nothing to compile, and no freshness query is made.
        if (plan.sourceUnits.isEmpty()) {
            return false
        }
        val normTop = buildTop.toAbsolutePath().normalize()
        // This runs before the cheaper checks below, so the freshness query happens on every call
        // that has source units.
        val anyUnitStale = queryFreshness(cacheDir, plan.module) { freshness: FastPreviewFreshness ->
            plan.sourceUnits.any { unit -> freshness.isStale(unit, unitSources(normTop, unit, contentOverrides)) }
        }
        val sourceUnitNames = plan.sourceUnits.map { it.module }.toSet()
        // A source unit still listed as a goal or as stale has outdated build output.
        if (inputs.goalsToBuild.any { it in sourceUnitNames } || inputs.stale.any { it in sourceUnitNames }) {
            return true
        }
        // An existing overlay jar is enough to require a compile, whatever the freshness manifest
        // says.
        if (Files.isRegularFile(overlayJarPath(cacheDir, plan.module))) {
            return true
        }
        return anyUnitStale
    }

}
