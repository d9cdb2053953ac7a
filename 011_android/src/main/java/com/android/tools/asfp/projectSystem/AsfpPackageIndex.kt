package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.asfp.sdk.AsfpPlatformDir
import com.android.tools.asfp.soong.OUT_PATH
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.graph.ManifestReader
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.render.AarResExtractor
import com.android.tools.asfp.soong.render.FastCompileCancellation
import com.android.tools.asfp.soong.render.RJarInspector
import com.android.tools.asfp.soong.render.ResourceDirRJarSynthesizer
import com.android.tools.asfp.soong.render.ResourceZipExtractor
import com.android.tools.asfp.soong.render.SoongFastPreviewCompiler
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.idea.model.AndroidModel
import com.android.tools.idea.model.MergedManifestModificationTracker
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.res.AndroidManifestClassPsiElementFinder
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.facet.ResourceFolderManager
import org.jetbrains.annotations.VisibleForTesting

/**
 * Per-project indexes derived from the latest ASFP build model and read from the file-based
 * [ManifestReader] cache. It wires build-job events to index rebuilds, invalidation, and
 * cleanup.
 */
@Service(Service.Level.PROJECT)
class AsfpPackageIndex(
  private val project: Project,
) : Disposable {

  /**
   * Falls back to the project base path, then the working directory. The result is normalized so
   * it works as a stable per-checkout cache key.
   */
  private val currentBuildTop: Path
    get() =
      (getAndroidBuildTopPathOrNull(project)
          ?: project.basePath?.let { Path.of(it) }
          ?: Path.of("."))
        .toAbsolutePath()
        .normalize()

  // Extractors are cached per checkout root, each writing into that checkout's cache roots.
  private val aarExtractors = ConcurrentHashMap<Path, AarResExtractor>()
  private val resZipExtractors = ConcurrentHashMap<Path, ResourceZipExtractor>()

  /**
   * A different build top gets its own extractor, writing into that checkout's cache roots.
   */
  internal val aarExtractor: AarResExtractor
    get() = aarExtractors.computeIfAbsent(currentBuildTop) {
      AsfpCacheRoots.forCheckout(it).aarExtractor()
    }

  internal val resZipExtractor: ResourceZipExtractor
    get() = resZipExtractors.computeIfAbsent(currentBuildTop) {
      AsfpCacheRoots.forCheckout(it).resZipExtractor()
    }

  // Futures of the extraction handlers started by the most recent successful job, so tests can
  // join on them without polling.
  @Volatile
  internal var lastJobFinishedResZipsFuture: Future<*>? = null
  @Volatile
  internal var lastJobFinishedAarsFuture: Future<*>? = null

  @VisibleForTesting
  internal fun awaitLastJobFinishedFutures(
    timeout: Long = 10,
    unit: TimeUnit = TimeUnit.SECONDS,
  ) {
    // Each future is awaited separately, so the total wait can reach twice `timeout`. A timeout
    // throws `TimeoutException`.
    lastJobFinishedResZipsFuture?.get(timeout, unit)
    lastJobFinishedAarsFuture?.get(timeout, unit)
  }

  /**
   * Yields to the IDE's progress machinery so a long-running extraction can be cancelled.
   */
  private fun checkNotCanceled() {
    // `ApplicationManager.getApplication()` returns null in pure-JUnit contexts (no IDE
    // boot at all). `ProgressManager.checkCanceled()` is safe to call otherwise — when no
    // indicator is active, the platform is a no-op.
    if (ApplicationManager.getApplication() != null) {
      // Throws `ProcessCanceledException` when the current indicator is cancelled. It is a
      // `ControlFlowException`, which the extraction loops rethrow.
      ProgressManager.checkCanceled()
    }
  }

  private val cachedSnapshot = AtomicReference<Snapshot?>(null)
  // Bumped by every `invalidate()`, so a snapshot built across an invalidation is not kept.
  private val invalidationCount = AtomicInteger(0)
  private val completingSnapshot = AtomicBoolean(false)
  private val extractedAars = AtomicReference<Map<Path, AarResExtractor.ExtractedAar>>(emptyMap())
  private val extractedResZips = ConcurrentHashMap<Path, Path>()
  private val aarNamespacesAndParents = AtomicReference<Set<String>>(emptySet())
  // Per-service memo of AndroidManifest.xml stamps (mtime + size) and parsed facts. Missing
  // manifests are cached as [missingManifestFacts].
  private val manifestFactsCache = ConcurrentHashMap<Path, CachedManifestFacts>()
  private data class CachedManifestFacts(
    val mtime: Long,
    val size: Long,
    val facts: ManifestReader.ManifestFacts?,
  )

  // Placeholder cached for manifests that don't exist; its -1 stamp never matches a real file.
  private val missingManifestFacts = CachedManifestFacts(
    mtime = -1L,
    size = -1L,
    facts = null,
  )
  // Debug signal for tests: number of resource folder change notifications.
  @VisibleForTesting
  internal val resourceFolderNotifyCount = AtomicInteger(0)

  init {
    // Connected with `this` as parent, so the subscription ends when this service is disposed.
    project.messageBus.connect(this).subscribe(
      SoongJobScheduler.TOPIC,
      object : SoongJobScheduler.SoongJobListener {
        override fun jobFinished(job: SoongJobScheduler.SoongJob, success: Boolean) {
          // Successful request and standalone builds may regenerate manifests, resource zips
          // and AARs, so refresh them and drop the cached snapshot.
          if (success &&
            (job.kind == SoongJobScheduler.Kind.REQUEST ||
              job.kind == SoongJobScheduler.Kind.STANDALONE_BUILD)
          ) {
            // Runs first so the generated manifests' cached facts are dropped before anything
            // below reads them.
            refreshGeneratedManifestsInVfs()
            // The extractions run on pooled threads; their futures are kept for tests.
            lastJobFinishedResZipsFuture = handleJobFinishedResZips()
            lastJobFinishedAarsFuture = handleJobFinishedAars()
            prewarmAppRJarFinalFieldsAsync()
            // The extractions above are still running on pooled threads at this point.
            // `extractAarsAndRefresh` invalidates again itself when its map changes.
            invalidate()
          }
        }
      },
    )
  }

  /**
   * Called after a sync has published the new model. Clears the manifest facts cache, then
   * extracts every AAR and resource zip referenced by the model, warms the R jar cache and
   * sweeps stale cache entries. The work moves to a pooled thread when called on the EDT or
   * under a read action. Without a build top or model, the extraction state is reset.
   */
  fun prepareAarsOnSync() {
    // Cleared even when there is no build top or model.
    manifestFactsCache.clear()
    val buildTop = getAndroidBuildTopPathOrNull(project)
    val model = PerModuleProjectState.getInstance(project).result?.model
    if (buildTop == null || model == null) {
      extractedAars.set(emptyMap())
      extractedResZips.clear()
      aarNamespacesAndParents.set(emptySet())
      return
    }

    // A failure to create the directory is ignored, and extraction is still attempted.
    runCatching { Files.createDirectories(AsfpCacheRoots.forCheckout(buildTop).resZips) }

    val app = ApplicationManager.getApplication()
    // True on the EDT or under a read action. Then the extraction moves to a pooled thread instead
    // of blocking the caller.
    val isPooled = app != null && (app.isDispatchThread || app.isReadAccessAllowed)
    val runExtraction = Runnable {
      // During sync preparation previous extractions are dropped and no resource folder
      // notification is sent for AARs.
      extractAarsAndRefresh(model, buildTop, resetMissingFromModel = true, notifyOnChange = false)
      extractResZipsAndRefresh(model, buildTop)
      prewarmAppRJarFinalFields(model, buildTop)
      // The sweep runs on its own pooled thread so extraction does not wait for it.
      if (app != null) {
        app.executeOnPooledThread {
          runCatching { sweepStaleCaches(model, buildTop) }
        }
      } else {
        runCatching { sweepStaleCaches(model, buildTop) }
      }
    }
    if (isPooled) {
      app!!.executeOnPooledThread {
        runExtraction.run()
        invalidate()
      }
    }
    else {
      runExtraction.run()
    }
  }

  private fun collectAarPaths(
    model: PerModuleProjectModel,
    buildTop: Path,
  ): List<Path> {
    // Relative paths resolve against the build top and are normalized, so the same AAR reached two
    // ways is one key. `getExtractedAar` normalizes the same way.
    val moduleAars = model.modules.values.asSequence()
      .mapNotNull { spec -> spec.android }
      .filter { it.representative == null }
      .flatMap { _spec -> _spec.aars.asSequence() }
      .map { (if (it.aar.isAbsolute) it.aar else buildTop.resolve(it.aar))
        .toAbsolutePath().normalize() }
    val libAars = model.libraries.values.asSequence()
      .flatMap { it.importedAars.asSequence() }
      .map { (if (it.isAbsolute) it else buildTop.resolve(it)).toAbsolutePath().normalize() }
    // `distinct` keeps the first occurrence, so module AARs come before library AARs.
    return (moduleAars + libAars).distinct().toList()
  }

  private fun collectResZipPaths(
    model: PerModuleProjectModel,
    buildTop: Path,
  ): List<Path> =
    // Resource zips and extra resource zips of modules without a representative.
    model.modules.values.asSequence()
      .mapNotNull { it.android }
      .filter { it.representative == null }
      .flatMap { (it.resZips + it.extraResZips).asSequence() }
      .map { (if (it.isAbsolute) it else buildTop.resolve(it)).toAbsolutePath().normalize() }
      .distinct()
      .toList()

  /**
   * Refreshes the distinct [paths] in IntelliJ's VFS: asynchronously when called on the EDT or
   * under a read action, synchronously otherwise. [onRefreshed] (if set) is invoked once the
   * refresh has completed.
   */
  private fun refreshVfsPaths(paths: List<Path>, onRefreshed: (() -> Unit)? = null) {
    val distinct = paths.distinct()
    // With no paths, nothing is refreshed and `onRefreshed` is never invoked.
    if (distinct.isEmpty()) return
    val app = ApplicationManager.getApplication()
    val needsAsync = app != null && (app.isDispatchThread || app.isReadAccessAllowed)
    if (needsAsync) {
      // The refresh is recursive. The callback runs once the async refresh has completed.
      LocalFileSystem.getInstance().refreshNioFiles(distinct, /* async = */ true, true) {
        onRefreshed?.invoke()
      }
    } else {
      LocalFileSystem.getInstance().refreshNioFiles(distinct, /* async = */ false, true, null)
      onRefreshed?.invoke()
    }
  }

  /**
   * Shared extract+refresh body for both the sync and the post-build entry points. Extracts
   * every AAR the model references, swaps `extractedAars` and the AAR namespace set when
   * anything changed, and refreshes the changed directories in the VFS.
   * @param resetMissingFromModel When true, the new map starts empty; otherwise it starts from
   *   the previous map, restricted to the AARs still in the model.
   * @param notifyOnChange Whether resource folder listeners are notified after the refresh.
   */
  private fun extractAarsAndRefresh(
    model: PerModuleProjectModel,
    buildTop: Path,
    resetMissingFromModel: Boolean,
    notifyOnChange: Boolean,
  ) {
    val allAarPaths = collectAarPaths(model, buildTop)
    val prevMap = extractedAars.get()
    val nextMap =
      if (resetMissingFromModel) ConcurrentHashMap<Path, AarResExtractor.ExtractedAar>()
      else ConcurrentHashMap<Path, AarResExtractor.ExtractedAar>(prevMap)
    if (!resetMissingFromModel) {
      nextMap.keys.retainAll(allAarPaths.toSet())
    }
    val changedPaths = mutableListOf<Path>()
    // Starting from an empty map drops everything extracted before.
    var mapChanged: Boolean = if (resetMissingFromModel) prevMap.isNotEmpty() else false
    for (aarPath in allAarPaths) {
      // A missing AAR file is skipped. Without a reset, its previous entry survives while the AAR
      // is still in the model.
      if (!Files.isRegularFile(aarPath)) {
        continue
      }
      try {
        val prevExtracted = prevMap[aarPath]
        val extracted = aarExtractor.extract(aarPath, ::checkNotCanceled)
        // An extraction without a manifest is not recorded. Without a reset, any previous entry
        // for the AAR stays.
        if (!Files.isRegularFile(extracted.manifest)) {
          continue
        }
        nextMap[aarPath] = extracted
        // An unchanged CAS entry needs no VFS refresh. The new `extracted` object still replaced
        // the old one in `nextMap` above.
        if (prevExtracted != null && prevExtracted.casEntry == extracted.casEntry) {
          continue
        }
        if (extracted.casEntry != extracted.dir) {
          changedPaths.add(extracted.casEntry)
        }
        changedPaths.add(extracted.dir)
        mapChanged = true
      } catch (e: Exception) {
        // Cancellation is rethrown and aborts the whole pass before `extractedAars` is swapped.
        // Any other failure only skips this AAR.
        if (e is ControlFlowException || e is CancellationException) throw e
        LOG.warn("Failed to extract AAR at $aarPath", e)
      }
    }

    // The size check catches AARs dropped by `retainAll`, or missing from a reset map, even when
    // no single extraction changed.
    if (mapChanged || nextMap.size != prevMap.size) {
      // An immutable copy is published, so readers never see the map that was being filled.
      extractedAars.set(nextMap.toMap())
      // Recompute the packages (and their parents) declared by the extracted AARs.
      val aarPkgs = LinkedHashSet<String>()
      nextMap.values.forEach { aar ->
        aar.packageName?.takeIf { it.isNotBlank() }?.let { addPackageAndParents(it, aarPkgs) }
      }
      aarNamespacesAndParents.set(aarPkgs)
      // The next snapshot picks up the new AAR namespaces.
      invalidate()
    }
    if (changedPaths.isNotEmpty()) {
      refreshVfsPaths(changedPaths) {
        // Listeners are told only after the refresh, so the VFS already shows the new directories.
        if (notifyOnChange) {
          notifyResourceFoldersChanged(model)
        }
      }
    }
  }

  private fun extractResZipsAndRefresh(
    model: PerModuleProjectModel,
    buildTop: Path,
  ) {
    val allResZips = collectResZipPaths(model, buildTop)
    // Drop entries not in the new model; the extracted trees stay on disk.
    extractedResZips.keys.retainAll(allResZips.toSet())
    val changedPaths = mutableListOf<Path>()
    for (absZip in allResZips) {
      if (!Files.isRegularFile(absZip)) {
        // A zip that no longer exists is forgotten without any VFS refresh.
        extractedResZips.remove(absZip)
        continue
      }
      try {
        val published = resZipExtractor.publishedResDir(absZip)
        // Read before extracting, so a published directory created by this extraction still counts
        // as a change.
        val wasPublished = Files.exists(published)
        val prevCas = extractedResZips[absZip]
        // Returns the extracted directory, or null when the zip has nothing to extract.
        val casDir = resZipExtractor.extract(absZip, ::checkNotCanceled)
        // Recorded and refreshed when the CAS directory differs from last time or nothing was
        // published before.
        if (casDir != null && (prevCas != casDir || !wasPublished)) {
          extractedResZips[absZip] = casDir
          // Refresh the extracted directory as well as the published path and its parent.
          changedPaths.add(casDir)
          // The parent is refreshed too so the VFS sees the new child entry.
          published.parent?.let(changedPaths::add)
          changedPaths.add(published)
        } else if (casDir == null && (prevCas != null || wasPublished || java.nio.file.Files.isSymbolicLink(published))) {
          // The zip no longer yields resources but something was published before; forget it
          // and refresh the published path so the VFS notices the change.
          extractedResZips.remove(absZip)
          published.parent?.let(changedPaths::add)
          changedPaths.add(published)
        }
      } catch (e: Exception) {
        if (e is ControlFlowException || e is CancellationException) throw e
        LOG.warn("Failed to extract resource zip at $absZip", e)
      }
    }
    if (changedPaths.isNotEmpty()) {
      // After the refresh, let resource folder listeners pick up the new directories.
      refreshVfsPaths(changedPaths) {
        // Unlike AARs, resource zip changes always notify listeners.
        notifyResourceFoldersChanged(model)
      }
    }
  }

  /**
   * Warms [RJarInspector]'s final-field cache for the R class jar of every top-level APP module
   * in [model]. Failures are ignored.
   */
  private fun prewarmAppRJarFinalFields(model: PerModuleProjectModel?, buildTop: Path?) {
    if (model == null || buildTop == null) return
    for ((_, spec) in model.modules) {
      // Only modules without a representative, of APP type, whose render plan has an R class
      // jar.
      val android = spec.android ?: continue
      if (android.representative != null) continue
      if (android.projectType != AndroidProjectType.APP) continue
      val renderPlan = android.renderPlan ?: continue
      val rClassJar = renderPlan.rClassJar ?: continue
      val rawR = (if (rClassJar.isAbsolute) rClassJar else buildTop.resolve(rClassJar))
        .normalize()
      if (!Files.isRegularFile(rawR)) continue
      runCatching { RJarInspector.hasFinalFields(rawR) }
    }
  }

  private fun prewarmAppRJarFinalFieldsAsync() {
    val app = ApplicationManager.getApplication()
    val runPrewarm = Runnable {
      val model = PerModuleProjectState.getInstance(project).result?.model
      prewarmAppRJarFinalFields(model, getAndroidBuildTopPathOrNull(project))
    }
    // Without an application the prewarm runs inline on the caller's thread.
    if (app != null) app.executeOnPooledThread(runPrewarm)
    else runPrewarm.run()
  }

  /**
   * Re-extracts the model's AARs after a successful job, keeping entries still in the model and
   * notifying resource folder listeners on change. Runs on a pooled thread and returns its
   * future; without an application the work runs inline and this returns `null`.
   */
  internal fun handleJobFinishedAars(): Future<*>? {
    // The build top and model are read inside the task so the latest published state is used. If
    // either is missing, nothing happens.
    val runExtraction = Runnable {
      val buildTop = getAndroidBuildTopPathOrNull(project)
      val model = PerModuleProjectState.getInstance(project).result?.model
      if (buildTop != null && model != null) {
        // No reset here, so an AAR that is momentarily missing or fails keeps its earlier
        // extraction.
        extractAarsAndRefresh(model, buildTop, resetMissingFromModel = false, notifyOnChange = true)
      }
    }
    val app = ApplicationManager.getApplication()
    return if (app != null) app.executeOnPooledThread(runExtraction)
    else {
      runExtraction.run()
      null
    }
  }

  /**
   * Re-extracts the model's resource zips after a successful job. Runs on a pooled thread and
   * returns its future; without an application the work runs inline and this returns `null`.
   */
  @VisibleForTesting
  internal fun handleJobFinishedResZips(): Future<*>? {
    val runExtraction = Runnable {
      // Read the build top and model inside the task so the latest state is used.
      val buildTop = getAndroidBuildTopPathOrNull(project)
      val model = PerModuleProjectState.getInstance(project).result?.model
      if (buildTop != null && model != null) {
        extractResZipsAndRefresh(model, buildTop)
      }
    }
    val app = ApplicationManager.getApplication()
    return if (app != null) app.executeOnPooledThread(runExtraction)
    else {
      runExtraction.run()
      null
    }
  }

  /** Drops the cached snapshot. */
  fun invalidate() {
    invalidationCount.incrementAndGet()
    cachedSnapshot.set(null)
  }

  /**
   * Post-sync cleanup of ASFP's on-disk cache artifacts:
   * 1. `-tmp-` / `.tmp` leftovers older than an hour directly inside the cache roots.
   * 2. `fastPreview` directories of modules no longer in the model. Directories with a
   *    `compile.lock` are emptied (except the lock) only if the lock is free right away.
   * 3. The legacy `rSynth/final` directory.
   * 4. `rSynth` entries whose module and recorded package are no longer active, or whose
   *    recorded resource directories are gone or no longer match the recorded digest.
   * Failures in each step are ignored.
   */
  internal fun sweepStaleCaches(
    model: PerModuleProjectModel,
    buildTop: Path,
  ) {
    val cacheRoots = AsfpCacheRoots.forCheckout(buildTop)
    val now = System.currentTimeMillis()
    val oneHourAgo = now - TimeUnit.HOURS.toMillis(1L)
    // (1) Temporary leftovers older than an hour; entries with an unknown (0) mtime are kept.
    val dirsToSweep =
      listOf(
        cacheRoots.root,
        cacheRoots.aars,
        cacheRoots.resZips,
        cacheRoots.rSynth,
        cacheRoots.fastPreview,
        cacheRoots.casRoot,
        cacheRoots.indexDir,
      )
    for (dir in dirsToSweep) {
      if (!Files.isDirectory(dir)) continue
      // A failure while listing or deleting stops only the rest of this directory. The other
      // directories are still swept.
      runCatching {
        Files.list(dir).use { stream ->
          for (entry in stream) {
            val name = entry.fileName.toString()
            if (!name.contains("-tmp-") && !name.endsWith(".tmp")) continue
            val mtime = runCatching {
              Files.getLastModifiedTime(entry, LinkOption.NOFOLLOW_LINKS).toMillis()
            }.getOrDefault(0L)
            // An mtime of 0 means the time could not be read, so the entry is kept. With now =
            // 10,000,000 ms, `oneHourAgo` is 6,400,000. An entry from 6,000,000 is deleted and one
            // from 7,000,000 is kept.
            if (mtime in 1..oneHourAgo) {
              AsfpPlatformDir.deleteWithoutFollowingLinks(entry)
            }
          }
        }
      }
    }

    // (2) Orphan modules in fastPreview/ that are no longer in the model.
    val active = model.modules.keys.mapTo(HashSet()) { SoongFastPreviewCompiler.sanitizeFileName(it) }
    // Directory names are compared against module names sanitized with the compiler's own
    // `sanitizeFileName`, so they use the same form.
    if (Files.isDirectory(cacheRoots.fastPreview)) {
      runCatching {
        Files.list(cacheRoots.fastPreview).use { stream ->
          for (modDir in stream) {
            if (!Files.isDirectory(modDir)) continue
            val modName = modDir.fileName.toString()
            if (active.contains(modName)) continue
            // Without a lock file the directory is deleted right away.
            val lockPath = modDir.resolve("compile.lock")
            // With `NOFOLLOW_LINKS`, a symbolic link named `compile.lock` counts as a lock even if
            // its target is gone.
            val lockExists = Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS)
            if (!lockExists) {
              AsfpPlatformDir.deleteWithoutFollowingLinks(modDir)
              continue
            }
            // Try the module lock without waiting, so a running compile is not disturbed, and
            // delete everything but the lock file.
            SoongFastPreviewCompiler.tryWithModuleLock(lockPath, 0L, FastCompileCancellation.NONE) {
              Files.list(modDir).use { children ->
                for (child in children) {
                  val name = child.fileName.toString()
                  // The lock file itself is kept because a compile may hold it.
                  if (name == "compile.lock") continue
                  AsfpPlatformDir.deleteWithoutFollowingLinks(child)
                }
              }
            }
          }
        }
      }
    }

    // (2.5) Remove the legacy `rSynth/final/` directory.
    val legacyRSynthFinal = cacheRoots.rSynth.resolve("final")
    if (Files.isDirectory(legacyRSynthFinal)) {
      runCatching {
        AsfpPlatformDir.deleteWithoutFollowingLinks(legacyRSynthFinal)
      }
    }

    // (3) Orphan entries in rSynth/. Active names are the sanitized module names; active
    // packages are module namespaces, render-plan resource packages and AAR packages.
    val activeSafeModNames = model.modules.keys
      .mapTo(HashSet()) { ResourceDirRJarSynthesizer.sanitize(it) }
    val activePackages = HashSet<String>()
    model.modules.values.forEach { spec ->
      spec.android?.namespace?.let { activePackages.add(it) }
      spec.android?.renderPlan?.resourcePackages?.let { activePackages.addAll(it) }
    }
    extractedAars.get().values.forEach { aar ->
      aar.packageName?.let { activePackages.add(it) }
    }
    // Parents of AAR packages count as active as well.
    activePackages.addAll(aarNamespacesAndParents.get())

    if (Files.isDirectory(cacheRoots.rSynth)) {
      runCatching {
        // Group the `r-` files (jars and their `.meta` siblings) by name without extension.
        val entriesByBase = mutableMapOf<String, MutableList<Path>>()
        Files.list(cacheRoots.rSynth).use { stream ->
          for (entry in stream) {
            // Directories and symbolic links are never collected here.
            if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) continue
            val name = entry.fileName.toString()
            // Lock files stay in place. Temporary files are left to step (1).
            if (!name.startsWith("r-") || name.endsWith(".lock") ||
              name.contains("-tmp-") || name.endsWith(".tmp")
            ) continue
            // Only the last extension is removed, so "r-foo.jar" and "r-foo.meta" share the base
            // "r-foo". A name without a dot keeps its whole name.
            val base = name.substringBeforeLast('.')
            entriesByBase.getOrPut(base) { mutableListOf() }.add(entry)
          }
        }

        for ((base, entries) in entriesByBase) {
          // Strip the leading `r-` and a trailing `-<hash16>` if present; without a hash suffix
          // the whole body is the module name.
          val body = base.removePrefix("r-")
          // `dash > 0` keeps a body that starts with '-' whole. For example,
          // "app-0123456789abcdef" gives "app", while "my-app" keeps "my-app" because "app" is not
          // 16 hex digits.
          val dash = body.lastIndexOf('-')
          val safeName =
            if (dash > 0 && HASH_SUFFIX_REGEX.matches(body.substring(dash + 1))) {
              body.substring(0, dash)
            } else {
              body
            }
          val isNonTarget = safeName !in activeSafeModNames
          // The `.meta` file is itself one of `entries`, so deleting the group removes it as well.
          val metaPath = cacheRoots.rSynth.resolve(base + ".meta")
          val metaAvailable = Files.isRegularFile(metaPath)

          val shouldDelete: Boolean =
            if (!metaAvailable) {
              // Without a `.meta` file only the module name decides.
              isNonTarget
            } else {
              // `.meta` layout: line 0 is the package, line 1 an optional `digest=<hex>` line,
              // the remaining lines are resource directories. Delete when neither the module
              // name nor the package is active, or when a recorded digest no longer holds
              // because a resource directory is gone or the digest changed.
              val metaLines = runCatching { Files.readAllLines(metaPath) }
                .getOrDefault(emptyList())
              val claimedPackage = metaLines.firstOrNull()?.trim()
              val recordedDigest = metaLines.drop(1).firstOrNull()?.trim()
                ?.takeIf { it.startsWith("digest=") }
                ?.removePrefix("digest=")
              val resDirs = metaLines.drop(2).mapNotNull {
                val trimmed = it.trim()
                if (trimmed.isNotBlank()) Path.of(trimmed) else null
              }
              val digestMismatch =
                if (recordedDigest != null && resDirs.isNotEmpty()) {
                  val existingDirs = resDirs.filter { Files.isDirectory(it) }
                  // A vanished resource directory forces deletion even for an active module.
                  existingDirs.size != resDirs.size ||
                    ResourceDirRJarSynthesizer.computeResourceDigest(existingDirs, cacheRoots.rSynth) !=
                    recordedDigest
                } else {
                  false
                }
              // An active module name, or a recorded package that is still active, keeps the entry
              // unless the digest check fails.
              val notInModel =
                isNonTarget && (claimedPackage == null || claimedPackage !in activePackages)
              notInModel || digestMismatch
            }

          if (shouldDelete) {
            for (child in entries) {
              AsfpPlatformDir.deleteWithoutFollowingLinks(child)
            }
          }
        }
      }
    }
  }

  /**
   * Same behaviour as `sweepStaleCaches`.
   */
  internal fun pruneStaleCaches(
    model: PerModuleProjectModel,
    buildTop: Path,
  ) {
    sweepStaleCaches(model, buildTop)
  }

  /** Clears all caches. */
  override fun dispose() {
    cachedSnapshot.set(null)
    extractedAars.set(emptyMap())
    extractedResZips.clear()
    aarNamespacesAndParents.set(emptySet())
    manifestFactsCache.clear()
  }

  /**
   * On the EDT, asks the resource folder manager of every module with resource zips or AARs to
   * check for changes, fully resets the resource caches of those modules, resets the resources
   * of all other Android modules and drops PSI caches.
   */
  private fun notifyResourceFoldersChanged(model: PerModuleProjectModel) {
    resourceFolderNotifyCount.incrementAndGet()
    val app = ApplicationManager.getApplication()
    // Without an application nothing is scheduled. The `project.disposed` condition drops the task
    // once the project is disposed.
    app?.invokeLater(
      {
        if (!project.isDisposed) {
          val moduleManager = ModuleManager.getInstance(project)
          val affectedFacets = mutableListOf<AndroidFacet>()
          for ((name, spec) in model.modules) {
            val android = spec.android ?: continue
            // Modules with no resource zips and no AARs are left untouched.
            if (android.resZips.isEmpty() &&
              android.extraResZips.isEmpty() &&
              android.aars.isEmpty()
            )
              continue
            val module = moduleManager.findModuleByName(name) ?: continue
            val facet = AndroidFacet.getInstance(module) ?: continue
            affectedFacets.add(facet)
            // Re-scans the resource folders and notifies resource folder listeners.
            ResourceFolderManager.getInstance(facet).checkForChanges()
          }
          // Affected modules get a full cache reset; the others only reset their resources.
          affectedFacets.forEach {
            StudioResourceRepositoryManager.getInstance(it).resetAllCaches()
          }
          for (module in moduleManager.modules) {
            val facet = AndroidFacet.getInstance(module) ?: continue
            if (facet in affectedFacets) continue
            StudioResourceRepositoryManager.getInstance(facet).resetResources()
          }
          PsiManager.getInstance(project).dropPsiCaches()
        }
      },
      project.disposed,
    )
  }

  fun getExtractedAar(aarPath: Path): AarResExtractor.ExtractedAar? =
    extractedAars.get()[aarPath.toAbsolutePath().normalize()]

  fun getOrReadManifestFacts(manifestPath: Path): ManifestReader.ManifestFacts? {
    val normalized = manifestPath.toAbsolutePath().normalize()
    val cached = manifestFactsCache[normalized]
    val app = ApplicationManager.getApplication()
    // On the EDT the file is never stat-ed. Only cached facts are returned, which may be stale,
    // and the result is null when nothing is cached.
    if (app?.isDispatchThread == true) return cached?.facts
    // Validate stamp; only mismatches trigger a real read.
    val stamp = stampOf(normalized) ?: run {
      manifestFactsCache[normalized] = missingManifestFacts
      return null
    }
    // The -1 placeholder stamp never matches, so a manifest that appears later is read.
    if (cached != null && cached.mtime == stamp.first && cached.size == stamp.second) {
      return cached.facts
    }
    return readAndCacheManifestFacts(normalized, stamp)
  }

  // Reads one manifest through `ManifestReader` and caches the result together with its stamp;
  // a missing file caches the missing-manifest placeholder. Callers may pass an already-read
  // stamp to avoid statting the same manifest twice.
  private fun readAndCacheManifestFacts(
    normalized: Path,
    stamp: Pair<Long, Long>? = stampOf(normalized),
  ): ManifestReader.ManifestFacts? {
    if (stamp == null) {
      manifestFactsCache[normalized] = missingManifestFacts
      return null
    }
    // A null result is cached with its stamp, so the file is not parsed again until its stamp
    // changes.
    val facts = ManifestReader.read(normalized)
    manifestFactsCache[normalized] = CachedManifestFacts(stamp.first, stamp.second, facts)
    return facts
  }

  private fun stampOf(path: Path): Pair<Long, Long>? =
    runCatching {
      val attrs = Files.readAttributes(path, BasicFileAttributes::class.java)
      // Directories and I/O errors both yield null and are treated like a missing manifest.
      if (attrs.isRegularFile) attrs.lastModifiedTime().toMillis() to attrs.size() else null
    }.getOrNull()

  fun refreshGeneratedManifestsInVfs() {
    val buildTop = getAndroidBuildTopPathOrNull(project) ?: return
    val model = PerModuleProjectState.getInstance(project).result?.model ?: return
    val outManifestSpecs =
      model.modules.mapNotNull { (name, spec) ->
        val manifest = spec.android?.manifest ?: return@mapNotNull null
        // Only manifests under `OUT_PATH` are refreshed. `startsWith` on a `Path` compares whole
        // name elements, not characters.
        if (!manifest.startsWith(OUT_PATH)) return@mapNotNull null
        // The cached facts are dropped right away, so any read before the refresh parses the file
        // again.
        name to buildTop.resolve(manifest).toAbsolutePath().normalize().also {
          ManifestReader.invalidate(it)
          manifestFactsCache.remove(it)
        }
      }
    if (outManifestSpecs.isEmpty()) return
    // On the EDT the refresh moves to a pooled thread; elsewhere it runs inline.
    val doRefresh =
      Runnable {
        // Only manifests that still exist are refreshed and re-read. Every generated manifest's
        // module is still marked as changed.
        val manifestFiles = outManifestSpecs.filter { (_, path) -> Files.isRegularFile(path) }
        val affectedModuleNames = outManifestSpecs.map { it.first }
        if (manifestFiles.isNotEmpty()) {
          refreshVfsPaths(manifestFiles.map { it.second })
          // Re-read the manifests into the facts cache.
          manifestFiles.forEach { (_, mf) -> readAndCacheManifestFacts(mf) }
        }
        // Drop the package index so it is re-derived from the freshly read manifest facts.
        invalidate()
        val app = ApplicationManager.getApplication()
        if (app != null) {
          app.invokeLater(
            {
              if (!project.isDisposed) {
                // Make sure the manifest class finder service exists.
                runCatching {
                  AndroidManifestClassPsiElementFinder.getInstance(project)
                }
                // Mark each affected module's merged manifest as changed and drop its cached
                // manifest class.
                val moduleManager = com.intellij.openapi.module.ModuleManager.getInstance(project)
                // `findKeyByName` returns null until that key has been created, and the safe cast
                // also yields null on a mismatch. Either way, the per-facet reset below is
                // skipped.
                @Suppress("UNCHECKED_CAST")
                val moduleManifestClassKey =
                  Key.findKeyByName(
                    "com.android.tools.idea.res.AndroidManifestClassPsiElementFinder.MODULE_MANIFEST_CLASS",
                  ) as? Key<Any?>
                for (moduleName in affectedModuleNames) {
                  val module = moduleManager.findModuleByName(moduleName) ?: continue
                  MergedManifestModificationTracker.getInstance(module).manifestChanged()
                  val facet = AndroidFacet.getInstance(module)
                  if (facet != null) {
                    // Storing null removes the cached manifest class from the facet.
                    moduleManifestClassKey?.let { facet.putUserData(it, null) }
                  }
                }
                com.intellij.psi.PsiManager
                  .getInstance(project)
                  .dropPsiCaches()
              }
            },
            project.disposed,
          )
        }
      }
    // Only the EDT moves the work to a pooled thread. Under a read action it runs inline, and
    // `refreshVfsPaths` makes the refresh itself async.
    if (ApplicationManager.getApplication()?.isDispatchThread == true) {
      ApplicationManager.getApplication().executeOnPooledThread(doRefresh)
    } else {
      doRefresh.run()
    }
  }

  /** All Android facets whose package is [packageName]. */
  fun getAndroidFacetsWithPackageName(packageName: String): List<AndroidFacet> =
    snapshot().facetsByPackage[packageName] ?: emptyList()

  /** Whether [packageName] is a known namespace or a parent package of one. */
  fun isNamespaceOrParentPackage(packageName: String): Boolean =
    packageName in snapshot().namespacesAndParents

  /** Returns all application IDs known to the current build/model. */
  fun getKnownApplicationIds(): Set<String> = snapshot().knownApplicationIds

  /** Returns all Android modules that produce [applicationId]. */
  fun findModulesWithApplicationId(applicationId: String): Collection<Module> =
    snapshot().modulesByApplicationId[applicationId] ?: emptyList()

  /**
   * Returns modules directly depending on [moduleName] for resources, taken from the model's
   * dependency data.
   */
  fun getDirectResourceModuleDependents(moduleName: String): List<Module> =
    snapshot().directResourceDependents[moduleName] ?: emptyList()

  private fun prewarmManifests(model: PerModuleProjectModel?, buildTop: Path?) {
    if (model == null || buildTop == null) return
    // Reading manifests does file I/O; skip it on the EDT and under a read action.
    val app = ApplicationManager.getApplication()
    // Manifest I/O is skipped on the EDT and under a read action, which can leave the next
    // snapshot incomplete.
    if (app != null && (app.isDispatchThread || app.isReadAccessAllowed)) {
      return
    }

    model.modules.values.forEach { spec ->
      val android = spec.android ?: return@forEach
      if (android.representative != null) return@forEach
      val manifestPath = android.manifest ?: return@forEach
      // `getOrReadManifestFacts` normalizes this path, giving the same key `buildSnapshot` checks.
      val manifestAbs = buildTop.resolve(manifestPath)
      getOrReadManifestFacts(manifestAbs)
    }
  }

  private fun snapshot(): Snapshot {
    val generation = invalidationCount.get()
    val state = PerModuleProjectState.getInstance(project)
    val model = state.result?.model
    val buildTop = getAndroidBuildTopPathOrNull(project)
    val hasReadAccess = ApplicationManager.getApplication()?.isReadAccessAllowed == true
    val isDispatchThread = ApplicationManager.getApplication()?.isDispatchThread == true

    // Off the EDT and outside a read action, warm the manifest facts cache first.
    if (!isDispatchThread && !hasReadAccess) {
      // Manifests are read here, before any read action is taken, so the file I/O does not run
      // under the read lock.
      prewarmManifests(model, buildTop)
    }

    // Read the module list under a read action, unless one is already held.
    val allModules: Array<Module> =
      if (hasReadAccess) {
        // A disposed project yields no modules, giving a snapshot with a module count of 0.
        if (project.isDisposed) emptyArray() else ModuleManager.getInstance(project).modules
      } else {
        runReadAction {
          if (project.isDisposed) emptyArray() else ModuleManager.getInstance(project).modules
        }
      }

    // The cache is checked only after listing modules because the module count is half of the key.
    // The model is compared by identity, so publishing an equal but new model object still forces
    // a rebuild.
    cachedSnapshot.get()?.let { snap ->
      // Reuse the cached snapshot while the model and the module count are unchanged.
      if (snap.modelIdentity === model && snap.moduleCount == allModules.size) return snap
    }

    val built =
      if (hasReadAccess) buildSnapshot(model, buildTop, allModules)
      else runReadAction { buildSnapshot(model, buildTop, allModules) }
    // Only cache a snapshot built with every manifest's facts available. Otherwise warm the
    // manifests on a pooled thread and build the snapshot again; `completingSnapshot` keeps
    // at most one such completion in flight.
    if (!built.incomplete) {
      cachedSnapshot.set(built)
      // An invalidation that happened while building drops the snapshot just stored.
      if (invalidationCount.get() != generation) cachedSnapshot.compareAndSet(built, null)
    } else if (completingSnapshot.compareAndSet(false, true) &&
      ApplicationManager.getApplication() != null
    ) {
      // The rebuild runs under its own read action, so the nested `snapshot()` skips
      // `prewarmManifests` (already done just above) and, because `completingSnapshot` is still
      // set, never schedules another completion. A still-incomplete result is simply not cached.
      ApplicationManager.getApplication().executeOnPooledThread {
        try {
          if (!project.isDisposed) {
            val mdl = PerModuleProjectState.getInstance(project).result?.model
            val top = getAndroidBuildTopPathOrNull(project)
            prewarmManifests(mdl, top)
            runReadAction {
              if (!project.isDisposed) snapshot()
            }
          }
        } finally {
          // Cleared in `finally` so a failed or cancelled completion cannot block every later one.
          completingSnapshot.set(false)
        }
      }
    }
    // An incomplete snapshot is still returned to the caller, just not cached.
    return built
  }

  private fun buildSnapshot(
    model: PerModuleProjectModel?,
    buildTop: Path?,
    allModules: Array<Module>,
  ): Snapshot {
    val facetsByPackage = mutableMapOf<String, MutableList<AndroidFacet>>()
    val modulesByApplicationId = mutableMapOf<String, MutableList<Module>>()
    val namespacesAndParents = mutableSetOf<String>()
    val directResourceDependents = mutableMapOf<String, MutableList<Module>>()
    val allModulesByName = allModules.associateBy { it.name }
    var incomplete = false
    // Process modules in a stable order so the snapshot's lists don't depend on the
    // registration order of `ModuleManager.modules`.
    val sortedModules = allModules.sortedBy { it.name }
    for (module in sortedModules) {
      if (module.isDisposed) continue
      // Modules missing from the model or without Android data are not indexed.
      val android = model?.modules?.get(module.name)?.android ?: continue
      // Skip modules that have a representative.
      if (android.representative != null) continue

      val facet = AndroidFacet.getInstance(module)
      // Package name as reported by the module system.
      val pkg = ProjectSystemUtil.getModuleSystem(module).getPackageName()

      val manifestPath = android.manifest
      if (manifestPath != null) {
        val manifestAbs = buildTop?.resolve(manifestPath)?.toAbsolutePath()?.normalize()
        // Missing manifests are cached as `missingManifestFacts`, so they count as present here.
        // Only manifests never read at all keep the snapshot incomplete.
        if (manifestAbs != null && !manifestFactsCache.containsKey(manifestAbs)) {
          incomplete = true
        }
      }

      if (!pkg.isNullOrBlank()) {
        if (facet != null) {
          // A module without a facet still adds its package to the namespace set.
          facetsByPackage.getOrPut(pkg) { mutableListOf() }.add(facet)
        }
        addPackageAndParents(pkg, namespacesAndParents)
      }
      // Index APP modules by application id: the Android model's id, then the model's id,
      // then the package name.
      if (android.projectType == AndroidProjectType.APP) {
        val model = AndroidModel.get(module) as? AsfpAndroidModel
        val resolvedId = model?.applicationId
          ?: android.applicationId
          ?: pkg
        // The placeholder id "uninitialized.application.id" is never indexed.
        if (!resolvedId.isNullOrBlank() && resolvedId != "uninitialized.application.id") {
          modulesByApplicationId.getOrPut(resolvedId) { mutableListOf() }.add(module)
        }
      }
      // Only track dependencies where the dependency is already loaded as a module.
      android.resourceDependencies.forEach { depName ->
        if (depName != module.name && allModulesByName.containsKey(depName)) {
          directResourceDependents.getOrPut(depName) { mutableListOf() }.add(module)
        }
      }

    }
    // Merge the per-AAR namespace fact (built incrementally by `extractAarsAndRefresh`)
    // into the snapshot namespace/parent index.
    namespacesAndParents.addAll(aarNamespacesAndParents.get())
    // With a build top, the platform's internal R package is always known.
    if (buildTop != null) {
        // The internal R package and its parents are known whenever a build top exists.
        addPackageAndParents(INTERNAL_R_PACKAGE, namespacesAndParents)
      }

    return Snapshot(
      modelIdentity = model,
      moduleCount = allModules.size,
      facetsByPackage = facetsByPackage,
      modulesByApplicationId = modulesByApplicationId,
      knownApplicationIds = modulesByApplicationId.keys.toSet(),
      namespacesAndParents = namespacesAndParents,
      directResourceDependents = directResourceDependents,
      incomplete = incomplete,
    )
  }

  private fun addPackageAndParents(pkg: String, target: MutableSet<String>) {
    var current = pkg
    // Stops at the first package already in `target`. This is enough because every set passed here
    // is built only through this function, so a present package already has all its parents.
    // Example: "com.example.app" adds "com.example.app", "com.example" and "com".
    while (current.isNotEmpty() && target.add(current)) {
      val lastDot = current.lastIndexOf('.')
      // With `lastDot > 0`, a name such as ".foo" ends the walk instead of adding an empty
      // package.
      current = if (lastDot > 0) current.substring(0, lastDot) else ""
    }
  }

  @VisibleForTesting
  internal fun isSnapshotCachedForTests(): Boolean =
    cachedSnapshot.get() != null

  // `modelIdentity` + `moduleCount` are the cache key (a model publish or a module count change
  // invalidates them); the rest are derived indexes returned directly to callers.
  private data class Snapshot(
    val modelIdentity: Any?,
    val moduleCount: Int,
    val facetsByPackage: Map<String, List<AndroidFacet>>,
    val modulesByApplicationId: Map<String, List<Module>>,
    val knownApplicationIds: Set<String>,
    val namespacesAndParents: Set<String>,
    val directResourceDependents: Map<String, List<Module>>,
    // True when some module's manifest facts were not cached yet; such a snapshot is returned
    // but never cached.
    val incomplete: Boolean = false,
  )

  companion object {
    /** Package of the platform's internal R class. */
    const val INTERNAL_R_PACKAGE: String = "com.android.internal"
    private val LOG = Logger.getInstance(AsfpPackageIndex::class.java)
    // Matches the 16-hex-digit hash suffix on rSynth basenames. `matches` requires the whole
    // suffix to match, so basenames without a hash suffix keep their whole body.
    private val HASH_SUFFIX_REGEX = Regex("[0-9a-fA-F]{16}")

    /** Returns the project-scoped index. */
    fun getInstance(project: Project): AsfpPackageIndex = project.service<AsfpPackageIndex>()
  }
}
