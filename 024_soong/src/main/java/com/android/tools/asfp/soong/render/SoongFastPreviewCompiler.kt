package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.graph.ArtifactClassifier
import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import com.android.tools.asfp.soong.writeAtomically
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import kotlin.io.deleteRecursively
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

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
    internal class JvmKeyLock {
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
            anyUnitStale(plan, normTop, contentOverrides, freshness)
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


  fun staleUpstreamModules(
    buildTop: Path,
    cacheDir: Path,
    plan: RenderPlan,
  ): List<String> {
    // With no upstream sources nothing can be stale, so the lock is never taken.
    if (plan.upstreamSources.isEmpty()) return emptyList()
    val normTop = buildTop.toAbsolutePath().normalize()
    return queryFreshness(cacheDir, plan.module) { freshness ->
      staleUpstreamFor(plan, normTop, freshness)
    }
  }

  /**
   * Runs [query] against the module's [FastPreviewFreshness] under the module lock.
   * If the lock can't be taken within the timeout, falls back to a plain read of the
   * on-disk state.
   */
  private fun <T> queryFreshness(cacheDir: Path, module: String, query: (FastPreviewFreshness) -> T): T {
    val lockFile = moduleWorkDir(cacheDir, module).resolve("compile.lock")
    if (holdsModuleLock(lockFile)) {
      // This thread already holds the module lock (e.g. from compileIfNeeded), so
      // query directly instead of acquiring it again.
      return queryAndSave(cacheDir, module) { freshness -> query(freshness) }
    }
    return tryWithModuleLock(lockFile, timeoutMs = 2000L, cancellation = FastCompileCancellation.NONE) {
      queryAndSave(cacheDir, module, query)
    } ?: run {
      // Lock not acquired in time: read the on-disk state without it.
      query(FastPreviewFreshness(freshnessFile(cacheDir, module)))
    }
  }

  /**
   * Whether *this* thread already holds the JVM-level lock for [lockFile].
   */
  private fun holdsModuleLock(lockFile: Path): Boolean {
    val key = lockKey(lockFile).toString()
    return jvmLocks[key]?.lock?.isHeldByCurrentThread == true
  }

  fun markBuilt(
    buildTop: Path,
    cacheDir: Path,
    plan: RenderPlan,
    builtGoals: Set<String>? = null,
  ) {
    val normTop = buildTop.toAbsolutePath().normalize()
    val workDir = moduleWorkDir(cacheDir, plan.module)
    val lockFile = workDir.resolve("compile.lock")
    withModuleLock(lockFile) {
      val freshness = FastPreviewFreshness(freshnessFile(cacheDir, plan.module))
      // A null builtGoals means everything in the plan was built.
      val rootBuilt = builtGoals == null || plan.module in builtGoals
      for (unit in plan.sourceUnits) {
        // When the root module was not built, only units whose own module was built are recorded.
        if (!rootBuilt && unit.module !in (builtGoals ?: emptySet())) continue
        freshness.record(
          unit.module,
          unitSources(normTop, unit),
          FastPreviewFreshness.classJars(normTop, candidatesFor(plan, unit.module)),
        )
      }
      for (up in plan.upstreamSources) {
        // Upstream entries are filtered only by builtGoals membership, regardless of rootBuilt.
        if (builtGoals != null && up.module !in builtGoals) continue
        freshness.record(
          up.module,
          up.sources.map { resolve(normTop, it) },
          FastPreviewFreshness.classJars(normTop, candidatesFor(plan, up.module)),
        )
      }
      // Freshness is saved before the overlay is removed.
      freshness.save()
      if (rootBuilt) {
        // The full build supersedes any earlier fast-compile overlay and its fingerprint;
        // failures to delete them are ignored.
        runCatching { Files.deleteIfExists(workDir.resolve("fast-overlay.jar")) }
        runCatching { Files.deleteIfExists(workDir.resolve("fingerprint.txt")) }
      }
    }
  }

  fun compileIfNeeded(
    buildTop: Path,
    cacheDir: Path,
    plan: RenderPlan,
    inputs: RenderInputs,
    compilerRunner: KotlinCompilerRunner = DefaultKotlinCompilerRunner,
    cancellation: FastCompileCancellation = FastCompileCancellation.NONE,
    lockTimeoutMs: Long = 30_000,
    /**
     * In-memory source file contents, keyed by path, handed on to the compile step.
     */
    contentOverrides: Map<Path, ByteArray> = emptyMap(),
  ): FastCompileResult {
    val startTime = System.currentTimeMillis()
    val normTop = buildTop.toAbsolutePath().normalize()
    val sourceModuleNames = plan.sourceUnits.map { it.module }.toSet()
    // Lazy, so the AAR extractor is only resolved when a classpath jar actually has to be located.
    val aarExtractor by lazy { resolveAarExtractor(cacheDir) }

    val missingCompileBinaryDeps = buildSet {
      // Binary dependencies are checked only when no project classpath was supplied. Artifacts
      // from modules in this plan are skipped because they come from source.
      if (inputs.projectClassPath.isEmpty()) {
        plan.classpath.forEach { artifact ->
          if (artifact.module in sourceModuleNames) {
            return@forEach
          }
          when (artifact.role) {
            JarRole.STATIC, JarRole.LIBS -> {
              if (locateCompileJars(normTop, artifact, aarExtractor) == null) {
                add(artifact.module)
              }
            }
            else -> Unit
          }
        }
      }
    }
    // Optional goals are dropped, and source-unit modules are excluded because this compile builds
    // them itself. For example, goals [a, b] with b optional, plus missing jar c, gives [a, c].
    val externalMissingGoals = (inputs.goalsToBuild.filterNot(inputs.missingOptional::contains) + missingCompileBinaryDeps)
      .distinct()
      .filterNot(sourceModuleNames::contains)
    if (externalMissingGoals.isNotEmpty()) {
      return FastCompileResult.NeedsFullBuild(
        goals = externalMissingGoals,
        reason = "Missing binary dependencies: ${externalMissingGoals.joinToString(", ")}",
      )
    }
    // With no source units there is nothing to compile. Any remaining goals still require a full
    // build.
    if (plan.sourceUnits.isEmpty()) {
      return if (inputs.goalsToBuild.isNotEmpty()) {
        FastCompileResult.NeedsFullBuild(
          goals = inputs.goalsToBuild,
          reason = "No source units defined for module ${plan.module}",
        )
      } else {
        FastCompileResult.UpToDate(null)
      }
    }

    val workDir = moduleWorkDir(cacheDir, plan.module)
    val lockFile = workDir.resolve("compile.lock")
    val outputJar = workDir.resolve("fast-overlay.jar")
    val fingerprintFile = workDir.resolve("fingerprint.txt")

    // Compile under the module lock; if it can't be taken in time, report Busy.
    checkCancelled(cancellation)
    return tryWithModuleLock(lockFile, lockTimeoutMs, cancellation) {
      // This runs while the module lock is held, and queryFreshness then reads directly instead of
      // locking again. A failure counts as nothing stale rather than failing the compile.
      val staleUpstream = runCatching { staleUpstreamModules(normTop, cacheDir, plan) }.getOrDefault(emptyList())
      val result = compileLocked(
        normTop = normTop,
        cacheDir = cacheDir,
        plan = plan,
        inputs = inputs,
        compilerRunner = compilerRunner,
        moduleWorkDir = workDir,
        overlayJar = outputJar,
        fingerprintFile = fingerprintFile,
        startTime = startTime,
        cancellation = cancellation,
        checkCancelled = { checkCancelled(cancellation) },
        contentOverrides = contentOverrides,
      )
      // Only these result types carry the stale-upstream list. Other results pass through
      // unchanged.
      when (result) {
        is FastCompileResult.Compiled -> result.copy(staleUpstream = staleUpstream)
        is FastCompileResult.UpToDate -> result.copy(staleUpstream = staleUpstream)
        is FastCompileResult.CompilationFailed -> result.copy(staleUpstream = staleUpstream)
        else -> result
      }
    } ?: FastCompileResult.Busy(lockFile = lockFile)
  }

  private fun compileLocked(
    normTop: Path,
    cacheDir: Path,
    plan: RenderPlan,
    inputs: RenderInputs,
    compilerRunner: KotlinCompilerRunner,
    moduleWorkDir: Path,
    overlayJar: Path,
    fingerprintFile: Path,
    startTime: Long,
    cancellation: FastCompileCancellation,
    checkCancelled: () -> Unit,
    contentOverrides: Map<Path, ByteArray>,
  ): FastCompileResult {
    // 1. Detect staleness in unit order and propagate an upstream recompile to later units,
    // together with the modules the inputs already report as stale.
    val unitsToCompile = mutableListOf<RenderSourceUnit>()
    // The freshness cache persists here; save it before any return (even a NeedsFullBuild bail).
    val freshness = FastPreviewFreshness(freshnessFile(cacheDir, plan.module))
    // The try/finally saves the freshness cache even when a NeedsFullBuild returns from inside the
    // loop.
    try {
      // Force every unit to recompile when any upstream unit compiled, even if the unit's own files
      // are still fresh.
      var propagateStale = false
      for (unit in plan.sourceUnits) {
        val candidates = candidatesFor(plan, unit.module)
        val jars = FastPreviewFreshness.classJars(normTop, candidates)
        val sources = unitSources(normTop, unit, contentOverrides)
        // Once any earlier unit is stale, every later unit is forced stale, so downstream units
        // never compile against an outdated upstream API.
        val planStale = propagateStale || inputs.stale.contains(unit.module)
        val fileStale = freshness.isStale(
          unit.module, sources, jars, contentOverrides = contentOverrides,
        )
        val stale = planStale || fileStale
        if (!stale) continue
        // Generated sources are checked only for stale units. The first missing generated source
        // is reported before any missing srcjar.
        val missingGenerated = unit.generatedSources.firstOrNull { src ->
          val absolute = resolve(normTop, src)
          !Files.isRegularFile(absolute)
        } ?: unit.srcJars.firstOrNull { src ->
          !Files.isRegularFile(resolve(normTop, src))
        }
        if (missingGenerated != null) {
          return FastCompileResult.NeedsFullBuild(
            goals = listOf(unit.module, plan.module).distinct(),
            reason = "Missing generated sources for ${unit.module}: $missingGenerated",
            kind = NeedsFullBuildKind.MISSING_GENERATED_SOURCES,
          )
        }
        unitsToCompile += unit
        // This is set only after a unit is queued, so the units before the first stale one are
        // still skipped.
        propagateStale = true
      }
    } finally {
      // Persist the freshness cache before any early-return bail (NeedsFullBuild), so the next run
      // benefits from the warmed entries.
      freshness.save()
    }

    // 2. No-op if nothing is stale.
    if (unitsToCompile.isEmpty()) {
      // Nothing to compile; remove any stale overlay jar / fingerprint so the task stays a no-op.
      runCatching { Files.deleteIfExists(overlayJar) }
      // Failures to delete are ignored; the result is still a no-op.
      runCatching { Files.deleteIfExists(fingerprintFile) }
      // No overlay jar exists in this case, so the jar is null.
      return FastCompileResult.UpToDate(null, System.currentTimeMillis() - startTime)
    }

    // 3. Check that binary dependencies are available; the AAR extractor is resolved lazily.
    val sourceUnitNames = plan.sourceUnits.map { it.module }.toSet()
    // The extractor is resolved only when a LIBS or STATIC dependency outside the source units
    // reaches the jar lookup.
    val aarExtractor by lazy { resolveAarExtractor(cacheDir) }
    val missingLibs = plan.classpath
      .filter { dep ->
        dep.role == JarRole.LIBS || dep.role == JarRole.STATIC
      }
      .filter { dep -> dep.module !in sourceUnitNames }
      .filter { dep -> locateCompileJars(normTop, dep, aarExtractor) == null }
      .map { it.module }
      .distinct()
    if (missingLibs.isNotEmpty()) {
      return FastCompileResult.NeedsFullBuild(
        goals = missingLibs,
        reason = "Missing binary dependencies: ${missingLibs.joinToString(", ")}",
        kind = NeedsFullBuildKind.MISSING_BINARY_DEPS,
      )
    }
    val resolvedBoot = resolveBootClasspath(normTop, plan)
    if (resolvedBoot.missingRequiredModules.isNotEmpty()) {
      return FastCompileResult.NeedsFullBuild(
        goals = resolvedBoot.missingRequiredModules,
        reason = "Missing boot/SDK dependencies: ${resolvedBoot.missingRequiredModules.joinToString(", ")}",
        kind = NeedsFullBuildKind.MISSING_BINARY_DEPS,
      )
    }
    // Bail on jarjar_rules: fast preview cannot repackage classes the way the real build does.
    val jarjarUnits = unitsToCompile.filter { it.jarjarRules.isNotEmpty() }
    if (jarjarUnits.isNotEmpty()) {
      return FastCompileResult.NeedsFullBuild(
        goals = listOf(plan.module),
        reason =
          jarjarUnits.joinToString {
            it.module
          } +
            " uses jarjar_rules; fast preview cannot repackage classes. Build with m.",
        kind = NeedsFullBuildKind.JARJAR_RULES,
      )
    }
    // Bail on oversized staleness sets.
    val totalSources = unitsToCompile.sumOf { it.sources.size }
    // The limit counts only the units' own sources, not generated sources or srcjar contents.
    if (totalSources > 300) {
      return FastCompileResult.NeedsFullBuild(
        goals = listOf(plan.module),
        reason =
          "Fast preview compiles at most 300 sources; " +
            "${unitsToCompile.joinToString {
              it.module
            }} has $totalSources. Build with m.",
        kind = NeedsFullBuildKind.MODULE_TOO_LARGE,
      )
    }

    // New-resource guard: resource files are collected against the unit's R.jar mtime. Uses
    // (resdir, rjar mtime) to skip redundant rescans. The plan's `compile_r_jars` pool is loaded lazily.
    val checkedResByDirAndMtime = HashSet<Pair<Path, Long>>()
    val existingPoolRJars by lazy { plan.compileRJars.map { resolve(normTop, it) }.filter(Files::isRegularFile) }
    for (unit in unitsToCompile) {
      val rJar = unit.compileRJar?.let { resolve(normTop, it) }
      if (rJar == null || !Files.isRegularFile(rJar) || unit.resourceDirs.isEmpty()) {
        continue
      }
      // A missing mtime counts as 0.
      val rJarMtime = rJar.lastModifiedMillisOrNull() ?: 0L
      // add() returns false for a (dir, mtime) pair already seen, so each directory is scanned
      // once per R.jar mtime. isDirectory runs first, so a missing directory is never recorded.
      val uncheckedDirs = unit.resourceDirs.map { resolve(normTop, it) }.filter { dir ->
        Files.isDirectory(dir) && checkedResByDirAndMtime.add(dir to rJarMtime)
      }
      val editedResFiles = uncheckedDirs.flatMap { dir -> collectResourceFiles(dir, contentOverrides, rJarMtime) }
      if (editedResFiles.isEmpty()) continue
      // New resources are checked against this unit's R.jar and every existing pool R.jar.
      val newRes = ResourceDirRJarSynthesizer.findNewResources(editedResFiles, listOf(rJar) + existingPoolRJars, contentOverrides)
      if (newRes.isNotEmpty()) {
        val goals = listOf(unit.module, plan.module).distinct()
        return FastCompileResult.NeedsFullBuild(
          goals = goals,
          reason = "NEW_RESOURCE: added ${newRes.joinToString(", ")}; a Soong build (m ${goals.joinToString(" ")}) " +
            "is needed to generate R ids.",
          kind = NeedsFullBuildKind.NEW_RESOURCE,
        )
      }
    }

    // Kotlinc availability: only bail when a unit actually has `.kt` sources.
    if (!compilerRunner.isAvailable(normTop)) {
      // Only the unit's own sources are checked for a .kt suffix. Generated sources and srcjars
      // are not.
      val anyKotlin = unitsToCompile.any { unit -> unit.sources.any { src -> src.toString().endsWith(".kt") } }
      if (anyKotlin) {
        return FastCompileResult.NeedsFullBuild(
          goals = listOf(plan.module),
          reason =
            "Kotlin compiler not found under ${
              normTop.resolve("external/kotlinc")
            }; build with m.",
          kind = NeedsFullBuildKind.KOTLINC_UNAVAILABLE,
        )
      }
    }

    // 4. Build shard classpath.
    checkCancelled()
    val (compileClasspath, bootClasspath, appClasspath) = buildCompileClasspath(
      normTop = normTop,
      cacheDir = cacheDir,
      plan = plan,
      inputs = inputs,
      moduleWorkDir = moduleWorkDir,
      overlayJar = overlayJar,
      unitsToCompile = unitsToCompile,
      resolvedBootClasspath = resolvedBoot.bootClasspath,
      cancellation = cancellation,
      contentOverrides = contentOverrides,
    )
    // The first unit with a missing plugin ends the run with that unit's failure.
    val resolvedPluginsByUnit = mutableMapOf<String, ResolvedUnitPlugins>()
    for (unit in unitsToCompile) {
      when (val pluginResolution = resolveUnitPlugins(normTop, plan, unit)) {
        is UnitPluginResolution.Missing -> return pluginResolution.failure
        is UnitPluginResolution.Resolved -> resolvedPluginsByUnit[unit.module] = pluginResolution.plugins
      }
    }
    val allResolvedPluginJars = resolvedPluginsByUnit.values.flatMap { resolved ->
      resolved.pluginJars
    }.distinct()
    // Plugin jars are part of the fingerprint, so changing a plugin invalidates the overlay.
    val sourceFingerprint = computeFingerprint(
      buildTop = normTop,
      units = unitsToCompile,
      classpath = compileClasspath + allResolvedPluginJars,
      freshness = freshness,
      contentOverrides = contentOverrides,
    )
    // Flush the warmed freshness entries now; later bails don't lose them.
    freshness.save()

    // Both files must exist. If the fingerprint can't be read, the result is null, which never
    // matches, so the units recompile.
    if (overlayJar.isRegularFile() && fingerprintFile.isRegularFile()) {
      val existingFp = runCatching { Files.readString(fingerprintFile).trim() }.getOrNull()
      if (existingFp == sourceFingerprint) {
        return FastCompileResult.UpToDate(overlayJar, System.currentTimeMillis() - startTime)
      }
    }
    checkCancelled()

    // 5. Compile stale units sequentially into classes-staging/, which is on each later unit's classpath.
    val stagingDir = moduleWorkDir.resolve("classes-staging")
    // Wipe stagingDir so classes from a previous run never leak into the packaged overlay.
    stagingDir.toFile().deleteRecursively()
    Files.createDirectories(stagingDir)

    // Staging dir for staged source copies; cleared before compiling and again afterwards.
    val stagedSourcesDir = moduleWorkDir.resolve("staged-sources")
    // Staged copies from an earlier run are removed before this run stages new ones.
    stagedSourcesDir.toFile().deleteRecursively()
    val compiledModules = mutableListOf<String>()
    try {
      for (unit in unitsToCompile) {
        val ktFiles = mutableListOf<Path>()
        val javaFiles = mutableListOf<Path>()
        // Maps staged source copies back to their original paths, so diagnostics
        // read user-facing filenames instead of staged-sources paths.
        val stagedMappings = LinkedHashMap<Path, Path>()
        // Only the unit's own sources are marked isOwnSource.
        for (src in unit.sources) addSource(contentOverrides, ktFiles, javaFiles, normTop, stagedSourcesDir, stagedMappings, resolve(normTop, src), allowMissingIfOverridden = true)
        for (gen in unit.generatedSources) addSource(contentOverrides, ktFiles, javaFiles, normTop, stagedSourcesDir, stagedMappings, resolve(normTop, gen))
        val candidates = candidatesFor(plan, unit.module)
        for (jar in unit.srcJars) {
          val absolute = resolve(normTop, jar)
          // Each unit extracts its srcjars into its own directory, named after the sanitized
          // module name.
          val outDir = moduleWorkDir.resolve("srcjars").resolve(sanitizeFileName(unit.module))
          for (extracted in extractSrcJar(absolute, outDir)) {
            addSource(contentOverrides, ktFiles, javaFiles, normTop, stagedSourcesDir, stagedMappings, extracted)
          }
        }
        // A unit that yields no sources still counts as compiled, so later units add stagingDir as
        // a friend path.
        if (ktFiles.isEmpty() && javaFiles.isEmpty()) {
          compiledModules += unit.module
          continue
        }
        // Boot classpath comes first, then stagingDir, then the app classpath, so classes compiled
        // in this run win over older copies of the same classes in app jars.
        val joinedClasspath = (bootClasspath.toList() + listOf(stagingDir) + appClasspath).joinToString(File.pathSeparator) { p -> p.toString() }

        if (ktFiles.isNotEmpty()) {
          val args = buildList {
            add("-d")
            add(stagingDir.toString())
            add("-classpath")
            add(joinedClasspath)
            // The Kotlin stdlib is not added implicitly and must come from the classpath.
            add("-no-stdlib")
            add("-jvm-target")
            add(extractJvmTarget(unit.kotlincFlags))
            add("-module-name")
            add(kotlinModuleName(normTop, unit.module, candidates))
            val unitPlugins = resolvedPluginsByUnit[unit.module] ?: ResolvedUnitPlugins(emptyList(), false)
            val filteredFlags = filterKotlincFlags(unit.kotlincFlags)
            unitPlugins.pluginJars.forEach { plugin ->
              add("-Xplugin=$plugin")
            }
            // With the Compose plugin, request source information unless the unit's flags already do.
            if (unitPlugins.hasCompose && filteredFlags.none { it.contains("sourceInformation=true") }) {
              add("-P")
              add("plugin:androidx.compose.compiler.plugins.kotlin:sourceInformation=true")
            }
            addAll(filteredFlags)
            val friendPaths = mutableSetOf<String>()
            for (f in unit.friendModules) {
              for (jar in FastPreviewFreshness.classJars(normTop, candidatesFor(plan, f))) friendPaths += jar.toString()
            }
            // Units compiled earlier in this cycle live in stagingDir; let this unit see their internals.
            if (compiledModules.isNotEmpty()) friendPaths += stagingDir.toString()
            if (friendPaths.isNotEmpty()) {
              add("-Xfriend-paths=" + friendPaths.joinToString(","))
            }
          }
          // Java files are passed to kotlinc too, so Kotlin code can refer to them. javac compiles
          // them afterwards with stagingDir on its classpath.
          val result = compilerRunner.compileKotlin(normTop, args, ktFiles + javaFiles, cancellation = cancellation)
          checkCancelled()
          // The detail prefers the first "exception:" line, then the first non-blank line, then
          // "". It is capped at 500 characters.
          if (result.exitCode != 0 && isKotlincInfrastructureFailure(result.exitCode, result.output)) {
            val detail = result.output.lineSequence().firstOrNull { l ->
              l.trimStart().startsWith("exception:")
            }?.trim() ?: result.output.lineSequence().firstOrNull { l ->
              l.isNotBlank()
            } ?: ""
            return FastCompileResult.NeedsFullBuild(
              goals = listOf(plan.module),
              reason =
                "Kotlin compiler failed internally while compiling ${
                  unit.module
                } (not an error in your code): ${
                  detail.take(500)
                }. Build with m.",
              kind = NeedsFullBuildKind.COMPILER_INTERNAL_ERROR,
            )
          }
          if (result.exitCode != 0) {
            val remappedOutput = remapCompilerOutput(stagedMappings, result.output)
            // Before reporting the failure as the user's errors, check whether the compiler output
            // points at a resource the R jars lack, and bail out for a full build if so.
            promoteTransitiveNewResourceIfReferenced(normTop, plan, unitsToCompile, existingPoolRJars, remappedOutput)?.let { bail ->
              return bail
            }
            // Remap kotlinc diagnostic paths back to the original sources for the user-facing parse.
            val parsedFiles = ktFiles.map { staged -> stagedMappings.getOrDefault(staged, staged) }
            val diagnostics = FastCompileDiagnosticParser.parse(remappedOutput, parsedFiles)
            return FastCompileResult.CompilationFailed(
              module = unit.module,
              diagnostics = diagnostics,
              rawOutput = remappedOutput,
              durationMs = System.currentTimeMillis() - startTime,
            )
          }
        }
        if (javaFiles.isNotEmpty()) {
          val result = compileJava(
            buildTop = normTop,
            bootClasspath = bootClasspath.toList(),
            classpath = appClasspath.toList(),
            stagingDir = stagingDir,
            sources = javaFiles,
            releaseTarget = javacReleaseTarget(unit.kotlincFlags),
            javacFlags = unit.javacFlags,
            cancellation = cancellation,
          )
          checkCancelled()
          if (result.exitCode != 0) {
            // javac exits with 1 for errors in the source; any other non-zero code is reported as
            // an internal compiler failure.
            if (result.exitCode != 1) {
              val detail = result.output.lineSequence().firstOrNull { l -> l.isNotBlank() }?.trim() ?: ""
              return FastCompileResult.NeedsFullBuild(
                goals = listOf(plan.module),
                reason =
                  "Java compiler failed internally while compiling ${
                    unit.module
                  } (not an error in your code): ${
                    detail.take(500)
                  }. Build with m.",
                kind = NeedsFullBuildKind.COMPILER_INTERNAL_ERROR,
              )
            }
            val remappedOutput = remapCompilerOutput(stagedMappings, result.output)
            promoteTransitiveNewResourceIfReferenced(normTop, plan, unitsToCompile, existingPoolRJars, remappedOutput)?.let { bail ->
              return bail
            }
            // Symmetric to the kotlinc branch: remap javac diagnostic paths back to the original sources
            // so diagnostics carry the user-facing path, not the staged-sources one.
            val parsedFiles = javaFiles.map { staged -> stagedMappings.getOrDefault(staged, staged) }
            return FastCompileResult.CompilationFailed(
              module = unit.module,
              diagnostics = FastCompileDiagnosticParser.parse(remappedOutput, parsedFiles),
              rawOutput = remappedOutput,
              durationMs = System.currentTimeMillis() - startTime,
            )
          }
        }

        // Unit successful. Subsequent units in the cycle (downstream deps) will see this
        // `classes-staging/` directory on their classpath via the shared stagingDir reference.
        compiledModules += unit.module
      }
    } finally {
      // Cleanup outside the loop on success/failure, even when `CompilationFailed` returns early.
      stagedSourcesDir.toFile().deleteRecursively()
    }

    // 6. Package the overlay.
    packageClassesToJar(stagingDir, overlayJar)

    // 7. Write the fingerprint last, atomically. All outputs are now complete; a crash earlier leaves
    // the next launch to re-compile.
    writeAtomically(fingerprintFile) { tmp -> Files.writeString(tmp, sourceFingerprint) }

    // The fingerprint is written before this return, so the next run with the same inputs reports
    // UpToDate.
    return FastCompileResult.Compiled(
      overlayJar = overlayJar,
      compiledModules = compiledModules,
      durationMs = System.currentTimeMillis() - startTime,
    )
  }

  /**
   * Looks for resources newly added under transitive resource dirs (dirs not owned by
   * [unitsToCompile]) that [compilerOutput] refers to. If any is found, returns a
   * [FastCompileResult.NeedsFullBuild] naming the owning modules and the plan module.
   */
  private fun promoteTransitiveNewResourceIfReferenced(
    normTop: Path,
    plan: RenderPlan,
    unitsToCompile: List<RenderSourceUnit>,
    existingPoolRJars: List<Path>,
    compilerOutput: String,
  ): FastCompileResult.NeedsFullBuild? {
    if (existingPoolRJars.isEmpty()) return null
    // Files edited after the newest pool R jar are considered new.
    val baselineMtime =
      existingPoolRJars.maxOfOrNull { lastModifiedMillisOrNull(it) ?: 0L } ?: 0L
    // Without a usable baseline (every pool jar's mtime unreadable), nothing can count as new, so
    // the check is skipped.
    if (baselineMtime <= 0L) return null

    val unitDirs =
      unitsToCompile.flatMap { it.resourceDirs }.map { resolve(normTop, it) }.toSet()
    val transitiveDirs =
      plan.resourceDirs
        .map { resolve(normTop, it) }
        .filter { !unitDirs.contains(it) && Files.isDirectory(it) }

    val editedFilesByDir = LinkedHashMap<Path, MutableList<Path>>()
    for (dir in transitiveDirs) {
      val files =
        runCatching {
            Files.walk(dir).use { stream ->
              stream
                .filter {
                  // Strictly newer than the newest pool R jar. A file whose mtime can't be read
                  // counts as 0, so it is never treated as new.
                  Files.isRegularFile(it) && (lastModifiedMillisOrNull(it) ?: 0L) > baselineMtime
                }
                .toList()
            }
          }
          .getOrDefault(emptyList())
      if (files.isNotEmpty()) {
        editedFilesByDir[dir] = files.toMutableList()
      }
    }
    val allEditedFiles = editedFilesByDir.values.flatten()
    if (allEditedFiles.isEmpty()) return null

    val newRes = ResourceDirRJarSynthesizer.findNewResources(allEditedFiles, existingPoolRJars)
    if (newRes.isEmpty()) return null

    // Entries are "<type>/<name>"; keep those the compiler output mentions.
    val matched =
      newRes.filter { entry ->
        val resType = entry.substringBefore('/')
        val symbolName = entry.substringAfter('/')
        // An entry such as "string/" has an empty name, and an empty pattern would match almost
        // any output.
        if (symbolName.isBlank()) {
          false
        } else {
          val escSymbol = Regex.escape(symbolName)
          val escType = Regex.escape(resType)
          // Matches both source form and binary form, e.g. "R.drawable.icon" or "R$drawable.icon".
          val rDotPattern = Regex("\\bR(?:\\.|\\\$)" + escType + "\\." + escSymbol + "\\b")
          if (rDotPattern.containsMatchIn(compilerOutput)) {
            true
          } else {
            val unresolvedRefPattern =
              Regex("(?i)\\bunresolved\\s+reference\\b[^\\r\\n]*\\b" + escSymbol + "\\b")
            if (unresolvedRefPattern.containsMatchIn(compilerOutput)) {
              true
            } else {
              val javacSymbolPattern = Regex("symbol:\\s+variable\\s+" + escSymbol + "\\b")
              javacSymbolPattern.containsMatchIn(compilerOutput)
            }
          }
        }
      }
    if (matched.isEmpty()) return null

    val ownerGoals = ArrayList<String>()
    for (dir in editedFilesByDir.keys) {
      // Owner keys may be absolute, relative to the top, or in another form that resolves to the
      // same dir, so each lookup is tried in turn.
      val owner =
        plan.resourceDirOwners[dir]
          ?: plan.resourceDirOwners[normTop.relativize(dir)]
          ?: plan.resourceDirOwners.entries.firstOrNull { resolve(normTop, it.key) == dir }?.value
      if (owner != null) {
        ownerGoals.add(owner)
      }
    }
    // The plan module is always a goal, added after the owners; distinct() keeps first-seen order.
    ownerGoals.add(plan.module)
    val distinctGoals = ownerGoals.distinct()
    return FastCompileResult.NeedsFullBuild(
      distinctGoals,
      "NEW_RESOURCE: added " +
        matched.joinToString(", ") +
        "; a Soong build (m " +
        distinctGoals.joinToString(" ") +
        ") is needed to generate R ids.",
      NeedsFullBuildKind.NEW_RESOURCE,
    )
  }

  fun resolveBootClasspath(buildTop: Path, plan: RenderPlan): ResolvedBootClasspath {
    val normTop = buildTop.toAbsolutePath().normalize()
    val bootClasspath = LinkedHashSet<Path>()
    val missingRequired = LinkedHashSet<String>()
    var resolvedProvidesAndroidApi = false
    var needsAndroidJarFallback = false

    // Jars listed in a module's stages are left for the stage loop below, so they join the
    // classpath only through stage resolution.
    val stagePaths = plan.compileBootModules.flatMap { it.stages.flatten() }.toSet()
    for (bootPath in plan.compileBootJars) {
      if (!stagePaths.contains(bootPath)) {
        val res = resolve(normTop, bootPath)
        if (Files.isRegularFile(res)) {
          bootClasspath.add(res)
          if (jarProvidesAndroidApi(bootPath)) {
            resolvedProvidesAndroidApi = true
          }
        }
      }
    }

    for (entry in plan.compileBootModules) {
      val isPlatformFramework =
        SoongRenderResolver.PLATFORM_FRAMEWORK_BOOT_MODULES.contains(entry.module)
      val moduleProvidesAndroid = entry.allowAndroidJarFallback || isPlatformFramework
      // First stage with at least one existing jar wins.
      val resolvedStage =
        entry.stages.firstNotNullOfOrNull { stage ->
          stage
            .map { resolve(normTop, it) }
            .filter { Files.isRegularFile(it) }
            .takeIf { it.isNotEmpty() }
        }
      if (resolvedStage != null) {
        bootClasspath.addAll(resolvedStage)
        if (moduleProvidesAndroid || resolvedStage.any { jarProvidesAndroidApi(it) }) {
          resolvedProvidesAndroidApi = true
        }
      } else if (isPlatformFramework && entry.required) {
        missingRequired.add(entry.module)
      } else if (entry.allowAndroidJarFallback) {
        needsAndroidJarFallback = true
      } else if (entry.required) {
        missingRequired.add(entry.module)
      }
    }

    // The android.jar fallback is used only when nothing required is missing and no resolved jar
    // supplies the Android API.
    if (
      missingRequired.isEmpty() &&
        !resolvedProvidesAndroidApi &&
        (needsAndroidJarFallback || bootClasspath.isEmpty())
    ) {
      val fallbackAndroidJar = findFallbackAndroidJar(normTop)
      if (fallbackAndroidJar != null) {
        bootClasspath.add(fallbackAndroidJar)
      } else if (needsAndroidJarFallback) {
        plan.compileBootModules
          .filter { it.required && it.allowAndroidJarFallback }
          .forEach { missingRequired.add(it.module) }
      }
    }
    return ResolvedBootClasspath(bootClasspath, missingRequired.toList())
  }

  private fun jarProvidesAndroidApi(path: Path): Boolean {
    val name = path.fileName?.toString() ?: return false
    val parentName = path.parent?.fileName?.toString()
    // An android.jar inside a "core" directory is not counted.
    if (name == "android.jar") {
      return parentName != "core"
    }
    val stem = name.removeSuffix(".jar")
    return SoongRenderResolver.PLATFORM_FRAMEWORK_BOOT_MODULES.contains(stem) ||
      SoongRenderResolver.ANDROID_SDK_STUB_REGEX.matches(stem) ||
      stem == "test_frameworks_core"
  }

  fun compileContract(
    buildTop: Path,
    cacheDir: Path,
    plan: RenderPlan,
    inputs: RenderInputs,
    moduleName: String = plan.module,
  ): CompileContract {
    val normTop = buildTop.toAbsolutePath().normalize()
    val ordered =
      resolveOrderedRJars(
          normTop,
          cacheDir,
          plan,
          inputs,
          plan.sourceUnits,
          FastCompileCancellation.NONE,
        )
        .all(inputs.rClassJars)
    return CompileContract(
      kotlinModuleName(normTop, moduleName, candidatesFor(plan, moduleName)),
      ordered,
    )
  }

    /**
     * Builds the compile classpath for [unitsToCompile].
     *
     * Returns the full classpath (boot entries first), the boot classpath and the app classpath.
     * The app classpath starts with the ordered R jars from [resolveOrderedRJars] and never
     * contains the jars produced by the units being compiled, the root's merged-stage jars
     * or [overlayJar].
     */
    private fun buildCompileClasspath(
        normTop: Path,
        cacheDir: Path,
        plan: RenderPlan,
        inputs: RenderInputs,
        moduleWorkDir: Path,
        overlayJar: Path,
        unitsToCompile: List<RenderSourceUnit>,
        resolvedBootClasspath: LinkedHashSet<Path>,
        cancellation: FastCompileCancellation,
        contentOverrides: Map<Path, ByteArray>,
    ): Triple<List<Path>, LinkedHashSet<Path>, LinkedHashSet<Path>> {
        val bootClasspath = LinkedHashSet(resolvedBootClasspath)
        val appClasspath = LinkedHashSet<Path>()
        val bundle =
            resolveOrderedRJars(
                normTop,
                cacheDir,
                plan,
                inputs,
                unitsToCompile,
                cancellation,
                contentOverrides,
            )
        // The ordered R jars come first, then the existing project and input classpath jars.
        appClasspath.addAll(bundle.front)
        // `LinkedHashSet` keeps a path at its first position, so a jar repeated here stays where
        // the R jars put it.
        appClasspath.addAll(inputs.projectClassPath.filter { Files.isRegularFile(it) })
        appClasspath.addAll(inputs.classPath.filter { Files.isRegularFile(it) })
        // Modules compiled here may not fall back to header jars or AARs.
        val compiledModules = unitsToCompile.mapTo(HashSet()) { it.module }
        // Passing the delegate to `locateCompileJars` reads it, so it resolves at the first plan
        // classpath entry and never when that list is empty.
        val aarExtractor by lazy { resolveAarExtractor(cacheDir) }
        for (c in plan.classpath) {
            val jars =
                locateCompileJars(
                    normTop,
                    c,
                    aarExtractor,
                    c.module !in compiledModules,
                ) ?: continue
            appClasspath.addAll(jars)
        }
        // kotlin stdlib: appended explicitly when present in the tree.
        val stdlib = normTop.resolve("external/kotlinc/lib/kotlin-stdlib.jar")
        if (Files.isRegularFile(stdlib)) appClasspath.add(stdlib)
        // Trailing `plan.compileRJars`.
        appClasspath.addAll(bundle.trailingPlanRJars)
        // The root's merged-stage jars only count as own output when the root itself is not compiled here.
        val rootMergedJars =
            if (unitsToCompile.isNotEmpty() && unitsToCompile.none { it.module == plan.root.module }) {
                FastPreviewFreshness.classJars(normTop, plan.root).filter(ImplJarLocator::isMergedStage)
            } else {
                emptyList()
            }
        // Jars produced by the units being compiled must not shadow the fresh sources.
        val ownJars =
            (
                unitsToCompile.flatMap { unit ->
                    val c = candidatesFor(plan, unit.module)
                    FastPreviewFreshness.classJars(normTop, c) +
                        (c?.let { ImplJarLocator.locateUnmerged(normTop, it) } ?: emptyList())
                            .filterNot(ImplJarLocator::isKspCompanion) +
                        (c?.ownLocalJars ?: emptyList()).map { resolve(normTop, it) } +
                        (c?.headerJars ?: emptyList()).map { resolve(normTop, it) }
                } + rootMergedJars + listOf(overlayJar)
            ).map { it.toAbsolutePath().normalize() }.toSet()
        // Matching uses absolute normalized paths, so a relative or non-normalized spelling of an
        // own jar is still removed. Removal runs after every add, so it also covers own jars that
        // arrived through the inputs or the plan classpath.
        appClasspath.removeIf { it.toAbsolutePath().normalize() in ownJars }
        // Boot entries precede app entries. `bootClasspath` is a copy, so the caller's set is
        // never changed.
        return Triple((bootClasspath + appClasspath).toList(), bootClasspath, appClasspath)
    }

    private fun resolveOrderedRJars(
        normTop: Path,
        cacheDir: Path,
        plan: RenderPlan,
        inputs: RenderInputs,
        units: List<RenderSourceUnit>,
        cancellation: FastCompileCancellation,
        contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): OrderedRJars {
        val compileRJars = LinkedHashSet<Path>()
        val coveredRPackages = HashSet<String>()
        // The resource zip extractor is only created once a unit actually has resource zips.
        val resZips by lazy { resolveResZipExtractor(cacheDir) }
        for (unit in units) {
            // A unit that ships its own precompiled R jar contributes it as is.
            val precompiledRJar =
                unit.compileRJar?.let { resolve(normTop, it) }
                    ?.takeIf { Files.isRegularFile(it) }
            if (precompiledRJar != null) {
                // This unit's package is not marked covered here. The R.class scan below counts it
                // from the jar's entries.
                compileRJars.add(precompiledRJar)
                continue
            }
            // Otherwise synthesize an R jar from the unit's expanded resource dirs and extracted resource zips.
            val expanded =
                unit.resourceDirs.flatMap {
                    FlaggedResDirs
                        .expand(resolve(normTop, it))
                        .lowToHigh()
                        .filter { p -> Files.isDirectory(p) }
                }

            val zipDirs =
                unit.resourceZips.mapNotNull {
                    resZips.extract(resolve(normTop, it)) {
                        if (cancellation.isCancelled() || Thread.currentThread().isInterrupted) {
                            throw CancellationException("Fast preview compile cancelled")
                        }
                    }
                }
            // `inputs.resourceDirs` joins every unit's dirs, so a unit with no resources of its
            // own still gets an R jar when input dirs exist.
            val allDirs = (inputs.resourceDirs + expanded + zipDirs).distinct()
            if (allDirs.isNotEmpty()) {
                val pkg =
                    (unit.namespace?.takeIf { it.isNotBlank() } ?: deriveFallbackNamespace(unit.module))
                compileRJars.add(
                    ResourceDirRJarSynthesizer.synthesize(
                        normTop,
                        resolveRSynthDir(cacheDir),
                        unit.module,
                        pkg,
                        allDirs,
                        cancellation,
                        contentOverrides,
                    )
                )
                coveredRPackages.add(pkg)
            }
        }
        // Every R jar already available counts towards package coverage, so no duplicate gets synthesized.
        val existingRJars =
            (
                compileRJars +
                    listOfNotNull(plan.rClassJar).map { resolve(normTop, it) } +
                    plan.compileRJars.map { resolve(normTop, it) } +
                    inputs.compileRClassJars +
                    inputs.rClassJars
            ).filter { Files.isRegularFile(it) }.distinct()
        // Coverage is keyed by the entry path `<pkg-dir>/R.class`; unreadable jars are skipped.
        for (jar in existingRJars) {
            // Packages read before a jar fails to read stay counted as covered.
            runCatching {
                ZipFile(jar.toFile()).use { zf ->
                    zf.entries().asSequence().forEach { e ->
                        val name = e.name
                        // Only top-level R classes match. For example, `com/foo/R.class` gives
                        // `com.foo`, while `com/foo/R$string.class` gives nothing.
                        if (name.endsWith("/R.class"))
                            coveredRPackages.add(name.removeSuffix("/R.class").replace('/', '.'))
                    }
                }
            }
        }
        val missingRPackages =
            (plan.resourcePackages + inputs.resourcePackages).filter {
                it.isNotBlank() && it !in coveredRPackages
            }.distinct()
        // Without input resource dirs, missing packages stay uncovered and no jar is synthesized.
        if (missingRPackages.isNotEmpty() && inputs.resourceDirs.isNotEmpty()) {
            compileRJars.addAll(
                ResourceDirRJarSynthesizer.synthesizePackages(
                    normTop,
                    resolveRSynthDir(cacheDir),
                    missingRPackages,
                    inputs.resourceDirs,
                    cancellation,
                    contentOverrides,
                )
            )
        }
        // Front: the unit and synthesized R jars followed by the existing input compile-R jars.
        val front = LinkedHashSet<Path>(compileRJars)
        // A jar already in `compileRJars` keeps its earlier place, because the set ignores the
        // second add.
        inputs.compileRClassJars.filterTo(front) { Files.isRegularFile(it) }
        // Trailing: the plan's compile-R jars that exist on disk.
        val trailingPlanRJars = LinkedHashSet<Path>()
        // These are counted for coverage above but are placed after the stdlib, not in the front.
        for (rJarPath in plan.compileRJars) {
            val res = resolve(normTop, rJarPath)
            if (Files.isRegularFile(res)) {
                trailingPlanRJars.add(res)
            }
        }

        return OrderedRJars(front, trailingPlanRJars)
    }

    private fun locateCompileJars(
        normTop: Path,
        entry: JarCandidates,
        aarExtractor: AarResExtractor,
        allowFallbackToHeadersOrAars: Boolean = true,
    ): List<Path>? {
        // Listed jars that don't exist are dropped. An empty result falls through to the
        // fallbacks.
        val located = ImplJarLocator.locate(normTop, entry)?.filter { Files.isRegularFile(it) }
        if (!located.isNullOrEmpty()) return located
        // Without the fallback, only existing implementation jars are accepted.
        if (!allowFallbackToHeadersOrAars) return null
        val fromAars =
            entry.aars.mapNotNull { ap ->
                val aar = resolve(normTop, ap)
                // An AAR counts only if both the archive and its extracted classes jar exist on
                // disk.
                if (Files.isRegularFile(aar)) aarExtractor.extract(aar).classesJar?.takeIf { Files.isRegularFile(it) } else null
            }
        if (fromAars.isNotEmpty()) return fromAars
        // Header jars are a fallback only for LIBS and STATIC roles. Other roles return null once
        // no AAR classes jar is found.
        if (entry.role == JarRole.LIBS || entry.role == JarRole.STATIC) {
            val headers = entry.headerJars.map { resolve(normTop, it) }.filter { Files.isRegularFile(it) }
            if (headers.isNotEmpty()) return headers
            // Derive the variant directory from each stage jar (skipping a "repackaged-jarjar" level)
            // and look for a header stage jar of the same name there.
            for (stage in entry.stages.flatten()) {
                val jar = resolve(normTop, stage)
                val fileName = jar.fileName ?: continue
                val d = jar.parent ?: continue
                val rawDir =
                    if (d.parent?.fileName?.toString() == "repackaged-jarjar") d.parent?.parent else d.parent
                val moduleVariant = rawDir ?: continue
                // The first existing header stage wins; a plain turbine jar is paired with its
                // kotlin_headers jar when that exists.
                for (turbineDir in listOf("jarjar/turbine", "turbine-combined", "turbine", "javac-header")) {
                    val headerJar = moduleVariant.resolve(turbineDir).resolve(fileName)
                    if (!Files.isRegularFile(headerJar)) continue
                    val kotlinHeaderJar = moduleVariant.resolve("kotlin_headers").resolve(fileName)
                    // Only the plain "turbine" stage is paired with a kotlin_headers jar. Other
                    // stages return the header jar alone.
                    return if (turbineDir == "turbine" && Files.isRegularFile(kotlinHeaderJar)) {
                        listOf(headerJar, kotlinHeaderJar)
                    } else {
                        listOf(headerJar)
                    }
                }
            }
        }
        return null
    }

    /**
     * Derives the Kotlin module name for [module]: first from the ".kotlin_module" entries of the
     * module's own compiled jars, then from the variant directory that follows the module name in a
     * stage jar path ("<module>__<variant>"), and otherwise the plain module name.
     */
    fun kotlinModuleName(
        buildTop: Path,
        module: String,
        candidates: JarCandidates?,
    ): String {
        if (candidates != null) {
            val normTop = buildTop.toAbsolutePath().normalize()
            // Own local jars plus stage jars that are neither header, merged nor companion jars.
            val kotlinModuleJars =
                (
                    candidates.ownLocalJars +
                        candidates.stages.flatten().filterNot {
                            ImplJarLocator.isHeaderStage(it) ||
                                ImplJarLocator.isMergedStage(it) ||
                                ImplJarLocator.isCompanionJar(it)
                        }
                )
                    .map { resolve(normTop, it) }
                    .distinct()
                    .filter { Files.isRegularFile(it) }
            for (jar in kotlinModuleJars) {
                val names =
                    runCatching {
                        // A jar that can't be opened or read as a zip gives no names rather than
                        // an error. The search then moves on to the next jar.
                        ZipFile(jar.toFile()).use { zip ->
                            zip
                                .entries()
                                .asSequence()
                                .map { it.name }
                                .filter { name -> name.endsWith(".kotlin_module") }
                                .map { it.substringAfterLast("/").removeSuffix(".kotlin_module") }
                                .filter { it.isNotEmpty() && it != "main" }
                                .toList()
                        }
                    }.getOrDefault(emptyList())
                if (names.isNotEmpty()) {
                    // Prefer a name that matches the module, else take the first one found.
                    return names.firstOrNull { it == module || it.endsWith("__$module") || it.contains("__${module}__") }
                        ?: names.first()
                }
            }
        }
        // Fallback: take the path segment after the last module-name segment as the variant.
        val anyJar =
            candidates
                ?.stages
                ?.flatten()
                ?.firstOrNull()
                ?: return module
        val parts = resolve(buildTop, anyJar).toString().split('/')
        // The path is split on '/'. For ".../foo/android_common/javac/foo.jar" and module "foo",
        // the last segment is "foo.jar", so the match is the directory "foo" and the variant is
        // "android_common", giving "foo__android_common".
        val modIdx = parts.lastIndexOf(module)
        val variant =
            parts
                .getOrNull(modIdx + 1)
                ?.takeIf { modIdx >= 0 && modIdx + 2 < parts.size }
        return if (variant != null) "${module}__$variant" else module
    }

    /**
     * Resolves the Compose compiler plugin jar: first an existing Compose entry of [pluginJars], then
     * the prebuilt kotlinc jar, then known build-output locations.
     */
    fun resolveComposePlugin(
        buildTop: Path,
        pluginJars: List<Path> = emptyList(),
    ): Path? {
        val normTop = buildTop.toAbsolutePath().normalize()
        val existingPayload =
            pluginJars
                .asSequence()
                .filter { it.toString().lowercase(Locale.ROOT).let { s -> "compose-compiler" in s || "compose" in s } }
                .map { resolve(normTop, it) }
                .firstOrNull { Files.isRegularFile(it) }
        if (existingPayload != null) return existingPayload
        val candidates =
            listOf(
                buildTop.resolve("external/kotlinc/lib/compose-compiler-plugin.jar"),
                buildTop.resolve(
                    "out/soong/.intermediates/external/kotlin-compose-compiler/" +
                        "kotlin-compose-compiler-hosted/linux_glibc_common/local-combined/" +
                        "kotlin-compose-compiler-hosted.jar",
                ),
                buildTop.resolve(
                    "out/soong/.intermediates/external/kotlinc/kotlin-compose-compiler-hosted/" +
                        "linux_glibc_common/combined/kotlin-compose-compiler-hosted.jar",
                ),
            )
        // These candidates are tried in order: the prebuilt kotlinc jar first, then the two build
        // outputs. Null is returned if none exists.
        return candidates.firstOrNull { Files.isRegularFile(it) }
    }

    private fun isStrictDepsPluginJar(path: Path): Boolean {
        val text = path.toString().lowercase(Locale.ROOT)
        return "strict_deps" in text || "strict-deps" in text
    }

    private fun isComposePluginJar(path: Path): Boolean {
        val text = path.toString().lowercase(Locale.ROOT)
        return "compose-compiler" in text || "compose" in text
    }

    // Maps a Kotlin compiler plugin path, by its name, to the first existing matching prebuilt jar
    // under external/kotlinc/lib.
    private fun resolvePrebuiltKotlinPlugin(
        normTop: Path,
        pluginPath: Path,
    ): Path? {
        // A path with no file name, such as a root, is matched on its whole text instead.
        val name = pluginPath.fileName?.toString()?.lowercase(Locale.ROOT) ?: pluginPath.toString().lowercase(Locale.ROOT)
        // The branches are tested in order, so a name containing several keywords maps to the
        // first one listed. An unknown name yields no candidates and null.
        val candidates =
            when {
                "parcelize" in name -> listOf("external/kotlinc/lib/parcelize-compiler.jar")
                "serialize" in name || "serialization" in name ->
                    listOf(
                        "external/kotlinc/lib/kotlinx-serialization-compiler-plugin.jar",
                        "external/kotlinc/lib/kotlin-serialization-compiler-plugin.jar",
                    )

                "atomicfu" in name -> listOf("external/kotlinc/lib/atomicfu-compiler-plugin.jar")
                "allopen" in name -> listOf("external/kotlinc/lib/allopen-compiler-plugin.jar")
                "noarg" in name -> listOf("external/kotlinc/lib/noarg-compiler-plugin.jar")
                "sam-with-receiver" in name -> listOf("external/kotlinc/lib/sam-with-receiver-compiler-plugin.jar")
                "lombok" in name -> listOf("external/kotlinc/lib/lombok-compiler-plugin.jar")
                "assignment" in name -> listOf("external/kotlinc/lib/assignment-compiler-plugin.jar")
                "power-assert" in name -> listOf("external/kotlinc/lib/power-assert-compiler-plugin.jar")
                else -> emptyList()
            }
        return candidates.map(normTop::resolve).firstOrNull(Files::isRegularFile)
    }

    /**
     * Wraps the result so that a block returning null stays distinct from a lock that was not
     * acquired.
     */
    internal class Acquired<T>(val value: T)


    private fun resolveUnitPlugins(
        normTop: Path,
        plan: RenderPlan,
        unit: RenderSourceUnit,
    ): UnitPluginResolution {
        val resolvedJars = mutableSetOf<Path>()
        val composeDeclared = unit.kotlinPluginJars.filter { isComposePluginJar(it) }
        val needsCompose = unit.usesCompose || composeDeclared.isNotEmpty()
        if (needsCompose) {
            // The declared Compose jars and their fallbacks are tried together as candidates.
            val composeFallbacks = composeDeclared.flatMap { unit.kotlinPluginFallbacks[it].orEmpty() }
            val composeJar = resolveComposePlugin(normTop, composeDeclared + composeFallbacks)
            if (composeJar == null) {
                val composeProducer = (composeDeclared + composeFallbacks)
                    .firstNotNullOfOrNull { ArtifactClassifier.parse(it.toString())?.producer }
                return UnitPluginResolution.Missing(
                    FastCompileResult.NeedsFullBuild(
                        listOfNotNull(
                            composeProducer,
                            unit.module,
                            plan.module,
                        ).distinct(),
                        "Compose compiler plugin not found under $normTop (${unit.module} uses Compose); build with m.",
                        NeedsFullBuildKind.COMPOSE_PLUGIN_UNAVAILABLE,
                    ),
                )
            }
            resolvedJars.add(composeJar)
        }
        for (pluginPath in unit.kotlinPluginJars) {
            // The Compose jar was already handled above, and strict-deps jars are never passed on.
            if (isStrictDepsPluginJar(pluginPath) || isComposePluginJar(pluginPath)) {
                continue
            }
            val path = resolve(normTop, pluginPath)
            if (path.isRegularFile()) {
                resolvedJars.add(path)
                continue
            }
            // Every fallback that exists is added, not only the first one.
            val fallbackJars = unit.kotlinPluginFallbacks[pluginPath].orEmpty()
                .map { resolve(normTop, it) }
                .filter { it.isRegularFile() }
            if (fallbackJars.isNotEmpty()) {
                resolvedJars.addAll(fallbackJars)
                continue
            }
            val prebuilt = resolvePrebuiltKotlinPlugin(normTop, pluginPath)
            if (prebuilt != null) {
                resolvedJars.add(prebuilt)
                continue
            }
            val pluginProducer = ArtifactClassifier.parse(pluginPath.toString())?.producer
            // The first plugin that cannot be resolved stops the search.
            return UnitPluginResolution.Missing(
                FastCompileResult.NeedsFullBuild(
                    listOfNotNull(
                        pluginProducer,
                        unit.module,
                        plan.module,
                    ).distinct(),
                    "Kotlin compiler plugin not found for ${unit.module}: $pluginPath; build with m.",
                    NeedsFullBuildKind.PLUGIN_UNAVAILABLE,
                ),
            )
        }
        // The set removes duplicate jars and keeps them in insertion order.
        return UnitPluginResolution.Resolved(ResolvedUnitPlugins(resolvedJars.toList(), needsCompose))
    }

    private fun lockKey(lockFile: Path): Path {
        val abs = lockFile.toAbsolutePath().normalize()
        abs.parent.createDirectories()
        // The parent's real path is used so that different spellings or symlinks of one file share
        // a key. The parent must exist before toRealPath, and the absolute path is used if that
        // call fails.
        return runCatching { abs.parent.toRealPath().resolve(abs.fileName) }.getOrElse { abs }
    }

    fun <T> withModuleLock(lockFile: Path, block: () -> T): T =
        lockImpl(lockFile, Long.MAX_VALUE, FastCompileCancellation.NONE, block)!!.value

    /**
     * Returns null when the lock cannot be acquired before [timeoutMs].
     */
    fun <T> tryWithModuleLock(
        lockFile: Path,
        timeoutMs: Long,
        cancellation: FastCompileCancellation,
        block: () -> T,
    ): T? = lockImpl(lockFile, timeoutMs, cancellation, block)?.value

    /**
     * Runs [block] while holding a per-path JVM lock and an OS file lock on the lock file;
     * returns null when either lock is not acquired before the deadline.
     */
    private fun <T> lockImpl(
        lockFile: Path,
        timeoutMs: Long,
        cancellation: FastCompileCancellation,
        block: () -> T,
    ): Acquired<T>? {
        val key = lockKey(lockFile)
        val keyStr = key.toString()
        // Long.MAX_VALUE is kept as is because adding it to the current time would overflow to a
        // negative deadline and time out at once.
        val deadline = if (timeoutMs == Long.MAX_VALUE) {
            Long.MAX_VALUE
        } else {
            System.currentTimeMillis() + timeoutMs
        }
        // The map entry counts waiters so the last thread to leave can drop it. Both updates run
        // inside compute calls, so a new arrival cannot pick up an entry that is being removed.
        val entry = jvmLocks.compute(keyStr) { _: String, existing: JvmKeyLock? ->
            (existing ?: JvmKeyLock()).apply { waiters++ }
        }!!
        var jvmLocked = false
        try {
            try {
                // File locks are held for the whole JVM, and a second lock attempt on the same
                // file from this process throws instead of waiting. Threads are therefore queued
                // on this per-path lock first. Polling every 100 ms lets cancellation and the
                // deadline be checked while waiting.
                while (!entry.lock.tryLock(100, TimeUnit.MILLISECONDS)) {
                    if (cancellation.isCancelled()) throw CancellationException("Cancelled while waiting for $key")
                    if (System.currentTimeMillis() >= deadline) return null
                }
            } catch (e: InterruptedException) {
                // The interrupt flag is restored before the interrupt is reported as a
                // cancellation.
                Thread.currentThread().interrupt()
                throw CancellationException("Interrupted while waiting for fast preview compile lock")
            }
            jvmLocked = true
            return FileChannel.open(
                key,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.READ,
            ).use { channel ->
                var held: FileLock? = channel.tryLock()
                while (held == null) {
                    if (cancellation.isCancelled()) throw CancellationException("Cancelled while waiting for $key")
                    if (System.currentTimeMillis() >= deadline) return null
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        throw CancellationException("Interrupted while waiting for fast preview compile lock")
                    }
                    held = channel.tryLock()
                }
                try {
                    // Truncating before writing removes leftover bytes from a longer previous
                    // holder id. If the holder id cannot be written, the block still runs.
                    runCatching {
                        channel.truncate(0)
                        channel.write(ByteBuffer.wrap(holderId().toByteArray(StandardCharsets.UTF_8)), 0)
                    }
                    Acquired(block())
                } finally {
                    held.release()
                }
            }
        } finally {
            // Unlocks only when this thread acquired the lock, because a timeout or cancellation
            // can leave it unacquired.
            if (jvmLocked) entry.lock.unlock()
            jvmLocks.computeIfPresent(keyStr) { _: String, existing: JvmKeyLock? ->
                existing?.let {
                    it.waiters--
                    if (it.waiters <= 0) null else it
                }
            }
        }
    }

    private fun holderId(): String {
        val pid = ProcessHandle.current().pid()
        val host = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost")
        return "$pid@$host ${ManagementFactory.getRuntimeMXBean().name}"
    }

    /**
     * SHA-256 over each unit's module, flags, plugin jars, Compose use, source digest and the stamps
     * of its jarjar rules, srcjars and resource zips, followed by the stamps of the classpath jars.
     */
    internal fun computeFingerprint(
        buildTop: Path,
        units: List<RenderSourceUnit>,
        classpath: List<Path>,
        freshness: FastPreviewFreshness,
        contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): String {
        val md = MessageDigest.getInstance("SHA-256")

        // Each entry is followed by a separator so adjacent entries stay distinct.
        fun put(s: String) {
            md.update(s.toByteArray(StandardCharsets.UTF_8))
            // The zero byte keeps "ab" + "c" from hashing the same as "a" + "bc".
            md.update(0.toByte())
        }

        for (unit in units) {
            put(unit.module)
            put(unit.kotlincFlags.joinToString(" "))
            put(unit.javacFlags.joinToString(" "))
            put(unit.kotlinPluginJars.joinToString(" "))
            put(if (unit.usesCompose) "compose=true" else "compose=false")
            val sourcePaths = unitSources(buildTop, unit, contentOverrides) +
                unit.generatedSources.map { resolve(buildTop, it) }
            put(freshness.digestOf(sourcePaths, contentOverrides))
            for (p in unit.jarjarRules + unit.srcJars + unit.resourceZips) {
                put(fileStamp(resolve(buildTop, p)))
            }
        }
        for (p in classpath) {
            put(fileStamp(p))
        }
        // Each of the 32 digest bytes becomes two hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Path, size and last-modified time of [p]; -1 where a value is unavailable. */
    private fun fileStamp(p: Path): String {
        // A missing file stamps as size -1 and mtime -1, so a file appearing or disappearing
        // changes the fingerprint.
        val size = runCatching { Files.size(p) }.getOrDefault(-1L)
        val mtime = p.lastModifiedMillisOrNull() ?: -1L
        return "$p:$size:$mtime"
    }

    /** True only for a `plugin:` option whose plugin id is non-empty and not blocked. */
    private fun isAllowedKotlincPluginOption(payload: String): Boolean {
        if (!payload.startsWith("plugin:")) return false
        // For example, "plugin:foo:opt=1" gives the id "foo", while "plugin:" gives an empty id
        // and is rejected.
        val pluginId = payload.removePrefix("plugin:").substringBefore(':').substringBefore('=')
        return pluginId.isNotEmpty() && pluginId !in BLOCKED_KOTLINC_PLUGIN_IDS
    }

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
            runProcess(listOf(javac, "@$argfile"), jdk.jdkDir, cancelled = { cancellation.isCancelled() })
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
    private inline fun <T> queryAndSave(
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
    internal fun checkCancelled(cancellation: FastCompileCancellation) = cancellation.throwIfCancelled()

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
    private fun staleUpstreamFor(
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

    /**
     * The Kotlin module name plus the ordered .R.jar list used for a compile.
     */
    data class CompileContract(
        val kotlinModuleName: String,
        val orderedRJars: List<Path>,
    )

    private sealed interface UnitPluginResolution {
        data class Resolved(val plugins: ResolvedUnitPlugins) : UnitPluginResolution
        data class Missing(val failure: FastCompileResult.NeedsFullBuild) : UnitPluginResolution
    }

    private data class ResolvedUnitPlugins(
        val pluginJars: List<Path>,
        val hasCompose: Boolean,
    )


    /**
     * For example, "META-INF/app.kotlin_module" gives "app".
     */
    internal fun stripKotlinModuleName(it: String) =
        it.removePrefix("META-INF/").removeSuffix(".kotlin_module")

    /**
     * Writes the regular files under [stagingDir] into [tempJar], sorted by their relative path
     * and with every entry time set to 0, so the jar bytes depend only on the staged content.
     *
     * The jar's mtime is then forced strictly greater than [previousMtime] (ms).
     */
    private fun packageClassesToJar(previousMtime: Long, stagingDir: Path, tempJar: Path) {
        JarOutputStream(Files.newOutputStream(tempJar)).use { jos ->
            val files = if (!Files.isDirectory(stagingDir)) emptyList() else runCatching {
                Files.walk(stagingDir).use { stream ->
                    stream.filter { Files.isRegularFile(it) }
                        .toList()
                }
            }.getOrDefault(emptyList()).sortedBy { stagingDir.relativize(it).toString() }
            for (f in files) {
                val rel = stagingDir.relativize(f).toString().replace('\\', '/')
                // A zero entry time keeps equal staged content yielding identical jar bytes.
                jos.putNextEntry(JarEntry(rel).apply { time = 0L })
                Files.copy(f, jos)
                jos.closeEntry()
            }
        }
        // Keep the jar's mtime strictly after previousMtime. Only touch it when it didn't already
        // advance.
        val newMtime = lastModifiedMillisOrNull(tempJar) ?: 0L
        /**
         * A missing or unreadable mtime counts as 0, so the time is then set to previousMtime + 1.
         * A failure to set it is ignored.
         */
        if (newMtime <= previousMtime) {
            runCatching { Files.setLastModifiedTime(tempJar, FileTime.fromMillis(previousMtime + 1)) }
        }
    }

    private data class OrderedRJars(
        val front: LinkedHashSet<Path>,
        val trailingPlanRJars: LinkedHashSet<Path>,
    ) {
        /**
         * Front jars come before trailing ones, and duplicates are dropped. The fallback is used
         * only when both sets are empty, and only its existing regular files are kept.
         */
        fun all(fallback: List<Path>): List<Path> =
            (front + trailingPlanRJars).ifEmpty { fallback.filter { Files.isRegularFile(it) } }.distinct()
    }

    data class ResolvedBootClasspath(
        val bootClasspath: LinkedHashSet<Path>,
        val missingRequiredModules: List<String>,
    )

    internal fun isNotBlankName(it: String) = it.isNotBlank()

    private fun isComposeJar(p: Path): Boolean {
        val n = p.toString().lowercase()
        /**
         * This matches any path containing "compose", in any case, unless it also contains
         * "embeddable".
         */
        return (n.contains("compose-compiler") || n.contains("compose")) && !n.contains("embeddable")
    }

    private fun resolveAgainstTop(normTop: Path, it: Path): Path = resolve(normTop, it)

    /**
     * Gives two lowercase hex digits per byte, e.g. -1 gives "ff".
     */
    private fun fingerprintHex(b: Byte): CharSequence = "%02x".format(b)

    private fun srcJarHex(b: Byte): CharSequence = "%02x".format(b)

    private fun javacArgString(it: Path) = it.toString()
}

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
