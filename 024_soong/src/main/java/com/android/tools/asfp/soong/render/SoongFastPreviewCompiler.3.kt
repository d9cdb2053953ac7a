package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import com.android.tools.asfp.soong.writeAtomically
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.deleteRecursively
import kotlin.io.path.isRegularFile

object SoongFastPreviewCompiler {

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
      units = unitsToCompile,
      bootClasspath = resolvedBoot.bootClasspath,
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
      normTop = normTop,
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
        val stagedMappings = mutableMapOf<Path, Path>()
        // Only the unit's own sources are marked isOwnSource.
        for (src in unit.sources) addSource(contentOverrides, ktFiles, javaFiles, normTop, stagedSourcesDir, stagedMappings, resolve(normTop, src), isOwnSource = true)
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
            normTop = normTop,
            bootClasspath = bootClasspath.toList(),
            appClasspath = appClasspath.toList(),
            stagingDir = stagingDir,
            javaFiles = javaFiles,
            release = javacReleaseTarget(unit.kotlincFlags),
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

}
