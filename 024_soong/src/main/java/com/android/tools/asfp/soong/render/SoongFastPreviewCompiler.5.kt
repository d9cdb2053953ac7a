package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile

object SoongFastPreviewCompiler {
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

}
