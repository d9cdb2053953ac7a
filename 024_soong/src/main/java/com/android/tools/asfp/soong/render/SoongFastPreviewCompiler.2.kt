package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

object SoongFastPreviewCompiler {
  private val jvmLocks = ConcurrentHashMap<String, JvmKeyLock>()

  private class JvmKeyLock {
    val lock = ReentrantLock()
    var waiters = 0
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
        buildTop = normTop,
        cacheDir = cacheDir,
        plan = plan,
        inputs = inputs,
        compilerRunner = compilerRunner,
        workDir = workDir,
        outputJar = outputJar,
        fingerprintFile = fingerprintFile,
        startTime = startTime,
        progressReporter = cancellation,
        cancellationCheck = { checkCancelled(cancellation) },
        contentOverrides = contentOverrides,
      )
      // Only these result types carry the stale-upstream list. Other results pass through
      // unchanged.
      when (result) {
        is FastCompileResult.Compiled -> result.copy(staleUpstreamModules = staleUpstream)
        is FastCompileResult.UpToDate -> result.copy(staleUpstreamModules = staleUpstream)
        is FastCompileResult.CompilationFailed -> result.copy(staleUpstreamModules = staleUpstream)
        else -> result
      }
    } ?: FastCompileResult.Busy(lockFile = lockFile)
  }

}
