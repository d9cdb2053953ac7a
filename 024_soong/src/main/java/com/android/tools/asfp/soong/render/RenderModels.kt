package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.isInOutDir
import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedHashSet
import java.util.logging.Logger

private val renderModelsLog: Logger = Logger.getLogger(RenderPlan::class.java.name)

/**
 * Resolves this [RenderPlan] into the concrete inputs needed for a render. Relative
 * paths are made absolute under [buildTop], AAR archives are extracted through [aars]
 * and resource zips through [resZips].
 *
 * Inputs that are not built yet are skipped and their module (or zip path) is added
 * to the build goals. Optional inputs that are missing are reported separately, with
 * the `classes.jar` of their AARs used where available. When the root jar comes from
 * a merged stage, STATIC and AAR inputs newer than it are reported as stale.
 */
fun RenderPlan.materialize(
    buildTop: Path,
    aars: AarResExtractor,
    resZips: ResourceZipExtractor = ResourceZipExtractor(aars.cacheRoot.resolveSibling("res-zips")),
    cancellationCheck: () -> Unit = {},
): RenderInputs {
  // Normalizing once keeps the `startsWith` and `relativize` checks below consistent.
  val normalizedTop = buildTop.toAbsolutePath().normalize()
  // A null result from the locator means the root has no built jar yet.
  val rootCandidates: List<Path> = ImplJarLocator.locate(normalizedTop, root) ?: emptyList()
  // Oldest mtime among the root's merged-stage jars; a STATIC/AAR input newer than this
  // marks its module stale. Unreadable mtimes count as Long.MAX_VALUE, which never trips
  // the check.
  val rootIsMerged = rootCandidates.isNotEmpty() && rootCandidates.any { ImplJarLocator.isMergedStage(it) }
  val rootMergedMtime: Long = if (rootIsMerged) {
    rootCandidates.filter { ImplJarLocator.isMergedStage(it) }
      .minOfOrNull { it.lastModifiedMillisOrNull() ?: Long.MAX_VALUE }
      ?: Long.MAX_VALUE
  } else {
    // No merged root: staleness is never checked.
    Long.MAX_VALUE
  }
  // Prefer the root's own local jars when any exist; otherwise use the located root jars.
  val ownLocalExisting = root.ownLocalJars.map { it.resolveUnderTop(normalizedTop) }.filter { Files.isRegularFile(it) }
  val listClassPath = if (ownLocalExisting.isEmpty()) rootCandidates else ownLocalExisting

  // Insertion-ordered sets keep the classpath in root-first order and drop jars that several
  // entries locate.
  val classPath = LinkedHashSet<Path>()
  val missingGoals = LinkedHashSet<String>()
  val staleGoals = LinkedHashSet<String>()
  val missingPlanGoals = LinkedHashSet<String>()

  if (rootCandidates.isEmpty()) {
    // The root can still be built when it has an implementation candidate.
    if (ImplJarLocator.hasImplCandidate(root)) {
      // Without an implementation candidate the root is neither on the classpath nor a build goal.
      missingGoals.add(root.module)
    }
  } else {
    classPath.addAll(rootCandidates)
  }

  // AAR paths that aren't regular files yield null and are skipped without adding a goal.
  val extractedAars = this.aars.mapNotNull { it.extractAarIfPresent(aars, cancellationCheck, normalizedTop) }
  val aarResDirs = extractedAars.mapNotNull { it.resDir }.filter { Files.isDirectory(it) }
  val expandedByDir = resourceDirs.associateWith { dir ->
    dir.resolveUnderTop(normalizedTop)
        .let(FlaggedResDirs::expand)
        .lowToHigh()
        .filter { Files.isDirectory(it) }
  }
  // Resource zips are extracted to a cache dir. A zip that isn't built yet adds its
  // goal path to missingGoals.
  val extractedZips = resourceZips.associateWith { entry ->
    val resolved = entry.resolveUnderTop(normalizedTop)
    // Only existing files are extracted; the extractor's result may still be null and is then left
    // out.
    if (Files.isRegularFile(resolved)) {
      resZips.extract(resolved, cancellationCheck)
    } else {
      // Map the zip path back to a goal path: under buildTop → build-relative,
      // otherwise the path as given.
      val goalPath = if (resolved.startsWith(normalizedTop)) {
        normalizedTop.relativize(resolved)
      } else {
        entry.normalize()
      }
      // Goal paths always use forward slashes, even where the platform separator is a backslash.
      missingGoals.add(goalPath.toString().replace('\\', '/'))
      null
    }
  }
  // Owners in plan order, then those of resource dirs and zips in declaration order.
  // Each owner's dirs (expanded low-to-high) come before its zips.
  val ownerOrder = buildList {
    addAll(resourceOwnerOrder)
    resourceDirs.forEach { resourceDirOwners[it]?.let(::add) }
    resourceZips.forEach { resourceZipOwners[it]?.let(::add) }
  }.distinct()
  val interleavedInTreeAndZip = buildList {
    for (owner in ownerOrder) {
      for (entry in resourceDirs) {
        if (resourceDirOwners[entry] == owner) {
          addAll(expandedByDir[entry].orEmpty())
        }
      }
      for (entry in resourceZips) {
        if (resourceZipOwners[entry] == owner) {
          extractedZips[entry]?.let(::add)
        }
      }
    }
    // Un-owned entries follow in declaration order.
    for (entry in resourceDirs) {
      // Entries with no owner are collected here, after every owned entry.
      if (resourceDirOwners[entry] == null) {
        addAll(expandedByDir[entry].orEmpty())
      }
    }
    for (entry in resourceZips) {
      if (resourceZipOwners[entry] == null) {
        extractedZips[entry]?.let(::add)
      }
    }
  }
  // AAR resources first; `distinct` drops duplicates.
  val allResourceDirs = (aarResDirs + interleavedInTreeAndZip).distinct()
  val allResourcePackages = (resourcePackages + extractedAars.mapNotNull { it.packageName })
    .map(String::trim).filter(String::isNotEmpty).distinct()
  // An empty namespace is treated the same as none.
  val effectiveNamespace = namespace?.takeIf { it.isNotEmpty() }
    ?: if (projectType != null) {
      // Derive a per-module fallback so sibling modules don't share one namespace.
      val fallback = deriveFallbackNamespace(module)
      renderModelsLog.warning(
        "Android module '$module' lacks both package_name and manifest package; " +
          "falling back to derived namespace '$fallback'"
      )
      fallback
    } else {
      // With no explicit namespace and no project type, the last resource package wins, or "" when
      // there are none.
      allResourcePackages.lastOrNull().orEmpty()
    }

  // The R jar is only used for resolution when its fields are final.
  val compileRClassJars: List<Path>
  val resolvedRClassJars: List<Path>
  val rClassJarValue = rClassJar
  if (rMode == RMode.APP_COMPILED && rClassJarValue != null) {
    val raw = rClassJarValue.resolveUnderTop(normalizedTop)
    if (Files.isRegularFile(raw)) {
      compileRClassJars = listOf(raw)
      // The compile list keeps the jar even when its fields aren't final; only resolution drops
      // it.
      resolvedRClassJars = if (RJarInspector.hasFinalFields(raw)) listOf(raw) else emptyList()
    } else {
      compileRClassJars = emptyList()
      resolvedRClassJars = emptyList()
      // A missing compiled R jar is built as part of the root module.
      missingGoals.add(root.module)
    }
  } else {
    compileRClassJars = emptyList()
    resolvedRClassJars = emptyList()
  }

  for (entry in classpath) {
    // Checked once per entry, before any lookup or extraction for it.
    cancellationCheck()
    val located = ImplJarLocator.locate(normalizedTop, entry)
    when (entry.role) {
      JarRole.ROOT -> {
        if (located != null) {
          classPath.addAll(located)
        } else if (ImplJarLocator.hasImplCandidate(entry)) {
          missingGoals.add(entry.module)
        }
      }
      JarRole.STATIC -> {
        // With a merged root, STATIC entries never add to the classpath here.
        if (rootIsMerged) {
          // With a merged root, STATIC entries are only checked for staleness against it,
          // using unmerged jars and in-tree stage jars outside the out dir.
          val postMerged = ImplJarLocator.locateUnmerged(normalizedTop, entry).orEmpty()
          val inTreeLeafJars = entry.stages.flatten()
            .filter { !it.toString().isInOutDir() }
            .map { it.resolveUnderTop(normalizedTop) }
            .filter { Files.isRegularFile(it) }
          val candidates = postMerged + inTreeLeafJars
          if (candidates.isNotEmpty()) {
            // A candidate whose mtime can't be read counts as 0, so it never marks the module
            // stale on its own.
            val newestPost = candidates.maxOf { it.lastModifiedMillisOrNull() ?: 0L }
            if (newestPost > rootMergedMtime) staleGoals.add(entry.module)
          }
        } else if (located != null) {
          classPath.addAll(located)
        } else if (rootCandidates.isNotEmpty()) {
          // A STATIC jar is only requested when the root itself was located.
          missingGoals.add(entry.module)
        }
      }
      JarRole.AAR -> {
        // With a merged root, AAR entries never add to the classpath here.
        if (!rootIsMerged) {
          if (located != null) {
            classPath.addAll(located)
          } else {
            // Reported even when a classes.jar fallback is found below, since that jar stands in
            // for the located one.
            missingPlanGoals.add(entry.module)
            // Fall back to the `classes.jar` of each AAR.
            entry.aars.forEach { aarPath ->
              aarPath.extractAarIfPresent(aars, cancellationCheck, normalizedTop)?.classesJar?.let { classPath.add(it) }
            }
          }
        } else {
          // Staleness only: unmerged jars, in-tree AARs and in-tree stage jars outside
          // the out dir are compared against the merged root.
          val postMerged = ImplJarLocator.locateUnmerged(normalizedTop, entry).orEmpty()
          val preMerged = entry.aars
            .map { it.resolveUnderTop(normalizedTop) }
            .filter { Files.isRegularFile(it) }
          val preMergedJars = entry.stages.flatten()
            .filter { !it.toString().isInOutDir() }
            .map { it.resolveUnderTop(normalizedTop) }
            .filter { Files.isRegularFile(it) }
          val candidates = postMerged + preMerged + preMergedJars
          if (candidates.isNotEmpty()) {
            val newest = candidates.maxOf { it.lastModifiedMillisOrNull() ?: 0L }
            if (newest > rootMergedMtime) staleGoals.add(entry.module)
          }
        }
      }
      JarRole.LIBS -> {
        if (located != null) {
          classPath.addAll(located)
        } else {
          missingPlanGoals.add(entry.module)
          // Same classes.jar fallback as JarRole.AAR.
          entry.aars.forEach { aarPath ->
            aarPath.extractAarIfPresent(aars, cancellationCheck, normalizedTop)?.classesJar?.let { classPath.add(it) }
          }
        }
      }
      JarRole.TOOLING -> {
        // Prefer located jars; otherwise use the AARs' classes jars, or request a build
        // when none could be extracted.
        if (located != null) {
          classPath.addAll(located)
        } else {
          var fallbackUsed = false
          entry.aars.forEach { aar ->
            aar.extractAarIfPresent(aars, cancellationCheck, normalizedTop)?.classesJar?.let {
              classPath.add(it)
              fallbackUsed = true
            }
          }
          // Extracted classes jars let the render proceed, so the module goes to missingPlanGoals;
          // with no jar at all it becomes a hard build goal.
          if (fallbackUsed) {
            missingPlanGoals.add(entry.module)
          } else {
            missingGoals.add(entry.module)
          }
        }
      }
    }
  }

  return RenderInputs(
    classPath.toList(),
    rootCandidates,
    listClassPath,
    allResourceDirs,
    effectiveNamespace,
    allResourcePackages,
    resolvedRClassJars,
    compileRClassJars,
    missingGoals.toList(),
    staleGoals.toList(),
    missingPlanGoals.toList(),
  )
}

/**
 * Derives a stable Java-package namespace for a module that ships no `package_name` and no
 * manifest `package=`. Collisions between sibling modules are avoided by rooting the package
 * in the module name itself.
 *
 * The module name is lowercased, any non-alphanumeric run is collapsed to `_` and surrounding
 * `_` are trimmed; an empty or digit-leading result is prefixed with `m_`. The result is
 * prefixed with `com.android.tools.asfp.synthetic.`.
 */
internal fun deriveFallbackNamespace(module: String): String {
  // For example, "My-Lib.v2" becomes "my_lib_v2", "2fa" becomes "m_2fa", and "--" trims to empty
  // and becomes "m_".
  val sanitized = module.lowercase()
    .replace(Regex("[^a-z0-9]+"), "_")
    .trim('_')
    .let { if (it.isEmpty() || it.first().isDigit()) "m_$it" else it }
  return "com.android.tools.asfp.synthetic.$sanitized"
}

/**
 * Absolute paths are only normalized; relative ones are resolved against the build top first.
 */
private fun Path.resolveUnderTop(normalizedTop: Path): Path =
  if (isAbsolute) normalize() else normalizedTop.resolve(this).normalize()

private fun Path.extractAarIfPresent(
  aars: AarResExtractor,
  cancellationCheck: () -> Unit,
  normalizedTop: Path,
): AarResExtractor.ExtractedAar? {
  val resolved = resolveUnderTop(normalizedTop)
  // Returns null for anything that isn't an existing regular file.
  return if (Files.isRegularFile(resolved)) aars.extract(resolved, cancellationCheck) else null
}
