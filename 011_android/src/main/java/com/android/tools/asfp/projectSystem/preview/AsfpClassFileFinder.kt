package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.asfp.projectSystem.AsfpCacheRoots
import com.android.tools.asfp.soong.writeAtomically
import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.render.ImplJarLocator
import com.android.tools.asfp.soong.render.RenderInputs
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.idea.projectsystem.ClassContent
import com.android.tools.idea.projectsystem.ClassFileFinder
import com.android.tools.idea.projectsystem.ClassFileFinderUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import org.jetbrains.android.sdk.StudioEmbeddedRenderTarget
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.concurrent.withLock

/**
 * Locates render-context classes for ASFP projects by searching a configured list of jars.
 */
@Suppress("UnstableApiUsage")
internal class AsfpClassFileFinder(
  private val jars: List<Path>,
  private val primaryJars: Set<Path> =
    jars.map { it.toAbsolutePath().normalize() }.toSet(),
  private val overlayJar: Path? =
    jars.firstOrNull { it.fileName?.toString() == OVERLAY_JAR_NAME }
      ?.toAbsolutePath()?.normalize(),
  private val rClassJars: Set<Path> = emptySet(),
  private val project: Project? = null,
) : ClassFileFinder {
  // Matches the simple name R or R$<inner>, e.g. "com.x.R$layout".
  private fun isRClass(fqcn: String): Boolean {
    val simpleName = fqcn.substringAfterLast('.')
    return simpleName == "R" || simpleName.startsWith("R$")
  }

  override fun findClassFile(fqcn: String): ClassContent? {
    if (fqcn.isRepackagedLibraryClass()) return null

    if (isRClass(fqcn)) {
      // R classes are looked up only in rClassJars, never in the general jar list. Their content
      // is reported without overlay mixing.
      if (rClassJars.isEmpty()) return null
      val pathFromFqcn = ClassFileFinderUtil.getPathFromFqcn(fqcn)
      for (rJar in rClassJars) {
        val path = rJar.toAbsolutePath().normalize()
        getJarEntries(path, project)?.let { jarEntries ->
          jarEntries.getClassContent(pathFromFqcn, overlayJar = null)?.let { return it }
        }
      }
      return null
    }

    // androidx classes are only looked up in the primary jars.
    val isAndroidx = fqcn.startsWith("androidx.")
    val pathFromFqcn = ClassFileFinderUtil.getPathFromFqcn(fqcn)
    for (jar in jars) {
      val path = jar.toAbsolutePath().normalize()
      // Order of jars decides precedence: the first jar holding the class wins.
      if (isAndroidx && path !in primaryJars) continue
      val jarEntries = getJarEntries(path, project) ?: continue
      val content = jarEntries.getClassContent(pathFromFqcn, overlayJar)
      if (content != null) return content
    }
    return null
  }

  // A jar file whose timestamp and length also reflect the tracked overlay jar.
  private class OverlayAwareJarFile(
    jarPath: Path,
    private val overlayFile: File?,
  ) : File(jarPath.toString()) {
    override fun lastModified(): Long {
      val selfMtime = super.lastModified()
      overlayFile ?: return selfMtime
      val overlayMtime = overlayFile.lastModified()
      // An overlay mtime of 0 (missing or unreadable file) leaves the jar's own value. Otherwise
      // both are mixed, so a change to either file changes the result, e.g. self 1000 and overlay
      // 5 give (31000 xor 5) = 31005.
      return if (overlayMtime == 0L) selfMtime else (selfMtime * 31) xor overlayMtime
    }

    override fun length(): Long {
      val selfLen = super.length()
      overlayFile ?: return selfLen
      val overlayLen = overlayFile.length()
      // Same mixing as lastModified. An empty or missing overlay (length 0) leaves the jar's own
      // length.
      return if (overlayLen == 0L) selfLen else (selfLen * 31) xor overlayLen
    }
  }

  private class JarEntries(
    val path: Path,
    val lastModifiedMillis: Long,
    val size: Long,
    val entries: Set<String>,
    private val zip: ZipFile?,
  ) {
    /**
     * Weak keys, so a cached jar never keeps a project alive. Iterating the set needs
     * synchronized(refProjects).
     */
    val refProjects = Collections.synchronizedSet(
      Collections.newSetFromMap(WeakHashMap<Project, Boolean>())
    )

    private val rOutsidePackageVerdict = ConcurrentHashMap<String, Boolean>()

    fun hasClass(pathFromFqcn: String): Boolean = pathFromFqcn in entries

    fun hasROutsidePackage(appPackage: String?): Boolean {
      val key = appPackage ?: ""
      // The verdict is memoized per package; null and "" share the key "". The entry set never
      // changes for this instance, so the cached verdict cannot go stale.
      return rOutsidePackageVerdict.computeIfAbsent(key) { _ ->
        val appDir = if (key.isNotEmpty()) key.replace('.', '/') else ""
        entries.any { entry ->
          val isRClass =
            entry.endsWith("/R.class") || entry == "R.class" || R_ENTRY_REGEX.matches(entry)
          isRClass && (
            if (appDir.isEmpty()) {
              true
            } else {
              // substringBeforeLast gives "" for a top-level entry, so that entry is foreign
              // whenever appDir is set. Subpackages count as foreign too: "com/x/sub/R.class" is
              // foreign for appDir "com/x".
              entry.substringBeforeLast('/', "") != appDir
            }
          )
        }
      }
    }

    fun hasRInPackage(pkg: String): Boolean {
      // An empty package never matches.
      if (pkg.isEmpty()) return false
      val pkgDir = pkg.replace('.', '/')
      return entries.any { entry ->
        R_ENTRY_REGEX.matches(entry) && entry.substringBeforeLast('/', "") == pkgDir
      }
    }

    fun getClassContent(pathFromFqcn: String, overlayJar: Path?): ClassContent? {
      // The entry index is checked first, so no ZipFile access happens for absent classes. A null
      // zip means indexing failed and the entry set is empty.
      if (!hasClass(pathFromFqcn)) return null
      val zip = zip ?: return null
      try {
        val entry = zip.getEntry(pathFromFqcn) ?: return null
        // The overlay jar is not mixed into its own timestamps. Only other jars report
        // overlay-aware values.
        val trackedOverlay = overlayJar?.takeIf { it != path }?.toFile()
        val overlayAwareFile = OverlayAwareJarFile(path, trackedOverlay)
        // The bytes are read here, so the returned ClassContent does not depend on the open ZipFile.
        val bytes = zip.getInputStream(entry).use { it.readAllBytes() }
        return ClassContent.fromJarEntryContent(overlayAwareFile, bytes)
      } catch (e: Exception) {
        // A cached ZipFile that was closed meanwhile is reopened and read once more.
        val isClosedZip = e is IllegalStateException || e is ZipException ||
          e.message?.contains("closed", ignoreCase = true) == true
        if (!isClosedZip) {
          Logger.getInstance(AsfpClassFileFinder::class.java)
            .warn("Failed to read $pathFromFqcn from $path", e)
          return null
        }
        closedRetryCountForTest.incrementAndGet()
        return try {
          // The fresh ZipFile is used for this read only; the cached JarEntries keeps its closed
          // zip.
          ZipFile(path.toFile()).use { freshZip ->
            val entry = freshZip.getEntry(pathFromFqcn) ?: return null
            val trackedOverlay = overlayJar?.takeIf { it != path }?.toFile()
            val overlayAwareFile = OverlayAwareJarFile(path, trackedOverlay)
            val bytes = freshZip.getInputStream(entry).use { it.readAllBytes() }
            ClassContent.fromJarEntryContent(overlayAwareFile, bytes)
          }
        } catch (retryEx: Exception) {
          Logger.getInstance(AsfpClassFileFinder::class.java)
            .warn("Failed to retry reading $pathFromFqcn from $path", retryEx)
          null
        }
      }
    }

    fun close() {
      runCatching { zip?.close() }
    }
  }

  companion object {
    // TestOnly: counts how many times getClassContent() reopened a jar because the cached
    // ZipFile failed as closed.
    @VisibleForTesting
    internal val closedRetryCountForTest = AtomicInteger(0)

    // TestOnly: hook invoked in [getJarEntries] between opening the ZipFile and the
    // synchronized CACHE re-check that publishes the result.
    @VisibleForTesting
    internal var onAfterJarOpenBeforePublishForTest: (() -> Unit)? = null

    // Access-ordered, so iteration starts at the least recently used jar.
    private val CACHE = LinkedHashMap<Path, JarEntries>(64, 0.75f, true)
    // LRU cap on the CACHE map; evicted jars get their ZipFile closed.
    internal const val MAX_OPEN_JARS = 256

    // Classes under these FQCN prefixes are left to layoutlib.
    private fun String.isRepackagedLibraryClass(): Boolean =
      this.startsWith("_layoutlib_._internal_.") ||
      this.startsWith("kotlin.") ||
      this.startsWith("kotlinx.") ||
      this.startsWith("okio.")

    private const val OVERLAY_JAR_NAME = "fast-overlay.jar"
    // Byte size of an empty ZIP archive (22-byte End of Central Directory record, no entries).
    // A stripped jar larger than this holds at least one entry.
    private const val EMPTY_ZIP_BYTES = 22L
    // Mixed into the slot key so a format change keys fresh slots.
    private const val STRIPPED_CACHE_VERSION = "v1"

    // In-process mutex per slot lock file, shared by strip and prune. Entries are never removed.
    private val STRIP_LOCKS = ConcurrentHashMap<String, ReentrantLock>()

    // First time each slot's source jar was observed missing; prune waits out a grace window
    // from then. Cleared by [clearCacheForTest].
    private val MISSING_SOURCE_SINCE = ConcurrentHashMap<String, Long>()

    // Slot keys recorded per open project; protected from pruning by [liveSlotKeys].
    private val LIVE_STRIPPED_SLOTS = IdentityHashMap<Project, MutableSet<String>>()

    // Anchored to the slot-key shape we generate, so other files with the prefix are left alone.
    private val STRIPPED_SLOT_META_REGEX =
      Regex("^r-stripped-([0-9a-f]{24})\\.meta$")
    // Matches both `.jar` (stripped output) and `.empty` (no entries kept) data files;
    // see [stripForeignRClassesJar].
    private val STRIPPED_SLOT_DATA_REGEX =
      Regex("^r-stripped-([0-9a-f]{24})-.+\\.(?:jar|empty)$")

    private fun defaultAdditionalRuntimeJars(): List<Path> {
      // A failure to locate the embedded layoutlib yields no extra jars.
      val layoutlibPath = runCatching { StudioEmbeddedRenderTarget.getOurEmbeddedLayoutlibPath() }
        .getOrNull() ?: return emptyList()
      val extensionsJar = Path.of(layoutlibPath, "data", "layoutlib-extensions.jar").toAbsolutePath().normalize()
      return if (Files.isRegularFile(extensionsJar)) listOf(extensionsJar) else emptyList()
    }

    /**
     * Builds a finder for the jars in [inputs]. `fast-overlay.jar` entries, led by [overlayJar]
     * when non-null, come first, followed by the R class jars, the class paths and
     * [additionalJars]; all paths are absolute-normalized and deduplicated.
     *
     * [additionalJars] defaults to the embedded layoutlib's `data/layoutlib-extensions.jar`
     * when it exists on disk.
     */
    fun forRenderInputs(
      inputs: RenderInputs,
      overlayJar: Path? = null,
      additionalJars: List<Path> = defaultAdditionalRuntimeJars(),
      project: Project? = null,
      isFinalR: Boolean = false,
      appPackage: String? = null,
    ): AsfpClassFileFinder {
      val normalizedOverlay = overlayJar?.toAbsolutePath()?.normalize()

      // The normalized overlay plus any overlay in the class paths.
      val dynamicOverlays = (
        listOfNotNull(normalizedOverlay) +
          (inputs.listClassPath + inputs.projectClassPath + inputs.classPath)
            .filter { it.fileName?.toString() == OVERLAY_JAR_NAME }
      ).map { it.toAbsolutePath().normalize() }.distinct()

      // Merged-stage jars are left out of primaryJars, which gates androidx lookups.
      val primarySet = (
        dynamicOverlays +
          inputs.rClassJars +
          inputs.listClassPath.filterNot { ImplJarLocator.isMergedStage(it) } +
          inputs.projectClassPath.filterNot { ImplJarLocator.isMergedStage(it) }
      ).map { it.toAbsolutePath().normalize() }.toSet()

      // Order: dynamicOverlays > rClassJars > listClassPath > projectClassPath > classPath > additionalJars.
      val orderedJars = (
        dynamicOverlays +
        inputs.rClassJars +
        inputs.listClassPath +
        inputs.projectClassPath +
        inputs.classPath +
        additionalJars
      ).map { it.toAbsolutePath().normalize() }.distinct()

      // Only one overlay is tracked: the explicit one, else the first overlay found in the class
      // paths.
      val trackedOverlay = normalizedOverlay ?: dynamicOverlays.firstOrNull()

      val rClassJars = inputs.rClassJars.map { it.toAbsolutePath().normalize() }.toSet()

      return AsfpClassFileFinder(
        jars = orderedJars,
        primaryJars = primarySet,
        overlayJar = trackedOverlay,
        rClassJars = rClassJars,
        project = project,
      )
    }

    /** True if [jarPath] contains an R class NOT in the app's own package. */
    internal fun jarHasROutsidePackage(
      jarPath: Path,
      appPackage: String?,
      project: Project? = null,
    ): Boolean {
      // An unreadable jar reports false, so the caller keeps it unstripped.
      val jarEntries = getJarEntries(jarPath, project) ?: return false
      return jarEntries.hasROutsidePackage(appPackage)
    }

    internal fun jarHasRInPackage(
      jarPath: Path,
      pkg: String,
      project: Project? = null,
    ): Boolean {
      val jarEntries = getJarEntries(jarPath, project) ?: return false
      return jarEntries.hasRInPackage(pkg)
    }

    /**
     * Returns the class path jars of [inputs] without `fast-overlay.jar`. When [isFinalR] is set,
     * jars with R classes outside [appPackage] are replaced by stripped copies, or dropped when
     * nothing is left after stripping.
     */
    fun externalLibrariesForRenderInputs(
      inputs: RenderInputs,
      isFinalR: Boolean = false,
      appPackage: String? = null,
      project: Project? = null,
    ): List<Path> {
      // Only classPath is returned; listClassPath and projectClassPath are not part of the result.
      val nonOverlay = inputs.classPath.filter { it.fileName?.toString() != OVERLAY_JAR_NAME }

      if (!isFinalR) return nonOverlay
      // Collect this call's strip slots and prune once at the end, protecting them.
      val callSlots = HashSet<String>()
      var anyMissed = false
      // Jars whose strip returns null are dropped, whether nothing was kept or the strip failed.
      val result = nonOverlay.mapNotNull { jar ->
        if (!jarHasROutsidePackage(jar, appPackage, project)) jar
        else stripForeignRClassesJar(jar, appPackage, project, callSlots, false) { anyMissed = true }
      }
      // Each strip ran with pruneOnMiss false, so one prune here covers them all with this call's
      // slots protected.
      if (anyMissed) {
        pruneStrippedCache(
          strippedDirForProject(project),
          activeAppPackages(project),
          protectedSlots = liveSlotKeys() + callSlots,
        )
      }
      return result
    }

    // Matches compiled Java/Kotlin R classes: R.class (top-level) and R$*.class (sub-namespaces
    // like R$layout, R$anim, R$drawable).
    private val R_ENTRY_REGEX = Regex("(^|.*/)R(\\$[^/]+)?\\.class$")

    // Returns true when [entryName] is an R or R$* class outside [appDir], the slash-separated
    // package path of the app. An empty appDir makes every R entry foreign.
    private fun isForeignREntry(entryName: String, appDir: String): Boolean {
      if (!R_ENTRY_REGEX.matches(entryName)) return false
      if (appDir.isEmpty()) return true
      return entryName.substringBeforeLast('/', "") != appDir
    }

    /**
     * 32 digest bytes become 64 lowercase hex characters.
     */
    private fun sha256Hex(input: String): String =
      MessageDigest.getInstance("SHA-256")
        .digest(input.toByteArray(StandardCharsets.UTF_8))
        .joinToString("") { b -> "%02x".format(b) }

    // Deletes every file under [strippedDir] whose name starts with [slotPrefix] except
    // [keep] and `.lock`/`.tmp` files.
    private fun prunePriorSlotFiles(strippedDir: Path, slotPrefix: String, keep: Path) {
      val keepName = keep.fileName.toString()
      Files.list(strippedDir).use { stream ->
        for (candidate in stream.iterator()) {
          val name = candidate.fileName.toString()
          // The prefix ends in '-', so the slot's .meta and .lock names never match it.
          if (!name.startsWith(slotPrefix)) continue
          if (name == keepName) continue
          // Lock files may be held by other writers, and .tmp files may be writes in progress.
          if (name.endsWith(".lock") || name.endsWith(".tmp")) continue
          runCatching { Files.deleteIfExists(candidate) }
        }
      }
    }

    // The checkout's cache root when the build top is known, else the default system directory.
    private fun strippedDirForProject(project: Project?): Path {
      // A disposed project, or a failed build-top lookup, falls back to the default system
      // directory.
      val buildTop = runCatching { project?.takeIf { !it.isDisposed }?.let { getAndroidBuildTopPathOrNull(it) } }.getOrNull()
      val strippedDir = if (buildTop != null) {
        AsfpCacheRoots.forCheckout(buildTop).root.resolve("r-stripped")
      } else {
        AsfpCacheRoots.defaultSystemDir().resolve("asfp").resolve("r-stripped")
      }

      // Throws IllegalStateException if the resolved directory lies inside the build top.
      check(
        buildTop == null ||
          !strippedDir.toAbsolutePath().normalize().startsWith(buildTop.toAbsolutePath().normalize())
      ) { "Stripped R cache directory must never live under buildTop: $strippedDir" }
      return strippedDir
    }

    // App packages of all open projects sharing [project]'s build top. null disables prune
    // entirely (we couldn't learn the active set, so we can't safely conclude any slot is stale).
    internal fun activeAppPackages(project: Project?): Set<String>? {
      // A null result only turns off the package-based deletion in pruneStrippedCache.
      // Missing-source and meta-less deletion still apply.
      if (project == null || project.isDisposed) return null

      val buildTop = runCatching {
        getAndroidBuildTopPathOrNull(project)?.toAbsolutePath()?.normalize()
      }.getOrNull()

      // [project] is included even when it is not among the open projects yet.
      val matchingProjects: List<Project> = if (buildTop != null) {
        // ProjectManager may not exist yet or may throw; either case is treated as no open
        // projects.
        val openInCheckout = (runCatching {
          ProjectManager.getInstanceIfCreated()?.openProjects
        }.getOrNull() ?: emptyArray()).filter { p ->
          !p.isDisposed && runCatching {
            getAndroidBuildTopPathOrNull(p)?.toAbsolutePath()?.normalize()
          }.getOrNull() == buildTop
        }
        // The caller's project is added even if ProjectManager does not list it yet.
        if (openInCheckout.contains(project)) openInCheckout else openInCheckout + project
      } else {
        listOf(project)
      }
      val pkgs = HashSet<String>()
      for (p in matchingProjects) {
        // Any project without a model makes the active set unknown.
        val model = runCatching { PerModuleProjectState.getInstance(p).result?.model }.getOrNull() ?: return null

        for (spec in model.modules.values) {
          val android = spec.android ?: continue

          // Only APP modules contribute. Both namespace and rPackageName count as active.
          if (android.projectType == AndroidProjectType.APP) {
            android.namespace?.takeIf { it.isNotBlank() }?.let { pkgs.add(it) }
            android.rPackageName?.takeIf { it.isNotBlank() }?.let { pkgs.add(it) }
          }
        }
      }
      return pkgs
    }

    // Files of one slot found in the stripped directory.
    private class StrippedSlotFiles(
      val slotKey: String,
      var metaFile: Path? = null,
      val dataFiles: MutableList<Path> = mutableListOf(),
    ) {
      val allFiles: List<Path> get() = dataFiles + listOfNotNull(metaFile)
    }

    // Deletes stale `.tmp` files and stripped slots that are not in [protectedSlots] and whose
    // source jar has been missing for [missingSourceGraceMs], whose kept package is not in
    // [activeAppPackages], or which have no `.meta` and only files older than [tmpMaxAgeMs].
    internal fun pruneStrippedCache(
      strippedDir: Path,
      activeAppPackages: Set<String>? = null,
      tmpMaxAgeMs: Long = TimeUnit.HOURS.toMillis(1),
      missingSourceGraceMs: Long = TimeUnit.MINUTES.toMillis(10),
      protectedSlots: Set<String> = liveSlotKeys(),
    ) {
      if (!Files.isDirectory(strippedDir)) return
      // Canonicalize exactly like [stripForeignRClassesJar] so both sides lock the same file.
      val canonicalDir = runCatching { strippedDir.toRealPath() }
        .getOrElse { strippedDir.toAbsolutePath().normalize() }
      val now = System.currentTimeMillis()
      val tmpCutoff = now - tmpMaxAgeMs
      // Grace bookkeeping is keyed per directory, so each directory's prune only touches its own slots.
      val graceKeyPrefix = "$canonicalDir\n"

      // Single directory listing pass: delete old `.tmp` files inline and group slot files
      // (`.meta`/data) by slot key.
      val slots = LinkedHashMap<String, StrippedSlotFiles>()
      runCatching {
        Files.list(strippedDir).use { stream ->
          for (candidate in stream.iterator()) {
            val name = candidate.fileName.toString()
            // An unreadable mtime reads as 0, which is outside 1..tmpCutoff, so that file is kept.
            if (name.endsWith(".tmp")) {
              val mtime = runCatching { Files.getLastModifiedTime(candidate).toMillis() }
                .getOrDefault(0L)
              if (mtime in 1L..tmpCutoff) runCatching { Files.deleteIfExists(candidate) }
              continue
            }
            if (name.endsWith(".lock")) continue
            when {
              STRIPPED_SLOT_META_REGEX.matchEntire(name) != null -> {
                val key = STRIPPED_SLOT_META_REGEX.matchEntire(name)!!.groupValues[1]
                slots.getOrPut(key) { StrippedSlotFiles(key) }.metaFile = candidate
              }
              STRIPPED_SLOT_DATA_REGEX.matchEntire(name) != null -> {
                val key = STRIPPED_SLOT_DATA_REGEX.matchEntire(name)!!.groupValues[1]
                slots.getOrPut(key) { StrippedSlotFiles(key) }.dataFiles.add(candidate)
              }
            }
          }
        }
      }
      // Drop grace bookkeeping for this directory's slots that no longer exist on disk.
      MISSING_SOURCE_SINCE.keys.removeIf { key ->
        key.startsWith(graceKeyPrefix) && key.removePrefix(graceKeyPrefix) !in slots.keys
      }

      if (slots.isEmpty()) return

      val slotsToDelete = mutableListOf<StrippedSlotFiles>()
      for (slot in slots.values) {
        // Protected slots are skipped before the grace bookkeeping, so their missing-source timer
        // is not started.
        if (slot.slotKey in protectedSlots) continue
        val meta = slot.metaFile
        if (meta == null) {
          // Data files without meta: only remove if all of them are older than the tmp cutoff.
          val allStale = slot.allFiles.all { f ->
            val mt = runCatching { Files.getLastModifiedTime(f).toMillis() }.getOrDefault(0L)
            // An unreadable mtime (0) keeps the whole slot.
            mt in 1L..tmpCutoff
          }
          if (allStale) slotsToDelete.add(slot)
          continue
        }
        // .meta line 0 = source jar (absolute path), line 1 = kept package (may be empty).
        val lines = runCatching {
          Files.readAllLines(meta, StandardCharsets.UTF_8)
        }.getOrNull() ?: continue
        // An empty or missing first line counts as a missing source jar.
        val canonicalJarStr = lines.getOrNull(0)?.trim().orEmpty()
        val keepPkg = lines.getOrNull(1)?.trim().orEmpty()

        val sourceMissing =
          canonicalJarStr.isEmpty() ||
            !runCatching { Files.isRegularFile(Path.of(canonicalJarStr)) }
              .getOrDefault(false)
        // Measured from the first observation of the missing source; reset when it reappears.
        val sourceMissingForLongEnough = if (sourceMissing) {
          // putIfAbsent returns the earlier timestamp, or null on first sight, so the first pass
          // measures 0. With the 10-minute default, a source first seen missing at T is deleted on
          // a pass at T+10 min or later.
          val since = MISSING_SOURCE_SINCE.putIfAbsent(graceKeyPrefix + slot.slotKey, now) ?: now
          now - since >= missingSourceGraceMs
        } else {
          MISSING_SOURCE_SINCE.remove(graceKeyPrefix + slot.slotKey)
          false
        }
        // A slot with an empty kept package is never deleted for its package.
        val appNotInWorkspace = activeAppPackages != null &&
          keepPkg.isNotEmpty() &&
          keepPkg !in activeAppPackages
        if (sourceMissingForLongEnough || appNotInWorkspace) {
          slotsToDelete.add(slot)
        }
      }

      for (slot in slotsToDelete) {
        // Same per-slot lock as stripForeignRClassesJar; tryLock so prune never blocks on a
        // strip, and a busy slot is left for a later pass.
        val lockFile = canonicalDir.resolve("r-stripped-${slot.slotKey}.lock")
        val keyLock = STRIP_LOCKS.computeIfAbsent(lockFile.toString()) { ReentrantLock() }
        // A slot busy in this JVM is skipped rather than waited for.
        val locked = keyLock.tryLock()
        if (!locked) continue
        try {
          runCatching {
            // OS-level file lock to also exclude other processes.
            FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
              .use { channel ->
                // A lock already held within this JVM counts as busy.
                val fileLock = try {
                  // FileChannel.tryLock returns null when another process holds the lock. It
                  // throws OverlappingFileLockException when this JVM already holds it.
                  channel.tryLock()
                } catch (e: OverlappingFileLockException) {
                  null
                }
                // null: the lock is held elsewhere; leave the slot for a later pass.
                fileLock?.use {
                  // Data files are deleted before the meta file.
                  for (f in slot.allFiles) runCatching { Files.deleteIfExists(f) }
                  MISSING_SOURCE_SINCE.remove(graceKeyPrefix + slot.slotKey)
                }
              }
          }
        } finally {
          keyLock.unlock()
        }
      }
    }

    // Prunes the stripped cache for [project] against the active app packages of its checkout.
    internal fun pruneForProject(project: Project) {
      if (project.isDisposed) return
      pruneStrippedCache(strippedDirForProject(project), activeAppPackages(project))
    }

    private fun recordLiveSlot(project: Project?, slotKey: String) {
      if (project == null || project.isDisposed) return
      synchronized(LIVE_STRIPPED_SLOTS) {
        LIVE_STRIPPED_SLOTS.computeIfAbsent(project) { HashSet() }.add(slotKey)
      }
    }

    // Slot keys of all non-disposed projects; entries of disposed projects are dropped.
    private fun liveSlotKeys(): Set<String> {
      val keys = HashSet<String>()
      synchronized(LIVE_STRIPPED_SLOTS) {
        val it = LIVE_STRIPPED_SLOTS.entries.iterator()
        while (it.hasNext()) {
          val e = it.next()
          if (e.key.isDisposed) { it.remove(); continue }
          keys.addAll(e.value)
        }
      }
      return keys
    }

    // Writes a copy of [jarPath] without foreign R/R$* classes into the stripped cache and
    // returns it, or null when the jar can't be read, stripping fails or no entry is left.
    // R classes directly in [appPackage] are kept when the jar has any; otherwise all are stripped.
    //
    // [onMiss] fires when the strip was actually attempted (no cached output or empty marker).
    // On such a miss the cache is pruned unless [pruneOnMiss] is false; callers that prune
    // themselves collect the used slot keys in [callSlots].
    internal fun stripForeignRClassesJar(
      jarPath: Path,
      appPackage: String? = null,
      project: Project? = null,
      callSlots: MutableSet<String>? = null,
      pruneOnMiss: Boolean = true,
      onMiss: (() -> Unit)? = null,
    ): Path? {
      fun markSlotLive(slotKey: String) {
        recordLiveSlot(project, slotKey)
        callSlots?.add(slotKey)
      }

      val normJar = jarPath.toAbsolutePath().normalize()
      val srcAttrs: BasicFileAttributes = try {
        Files.readAttributes(normJar, BasicFileAttributes::class.java)
      } catch (e: IOException) {
        return null
      }
      if (!srcAttrs.isRegularFile) return null
      val srcMtime = srcAttrs.lastModifiedTime().toMillis()
      val srcSize = srcAttrs.size()

      val strippedDir = strippedDirForProject(project)
      // The app package is kept only if the jar has R classes in it.
      val appPkg = appPackage.orEmpty()
      // If the jar has no R classes directly in appPackage, the key package is "" and every R
      // class is stripped. Example: app "com.x" with only "com/y/R.class" gives keep "", and that
      // entry is removed.
      val effectiveKeepPkg = if (appPkg.isNotEmpty() && jarHasRInPackage(normJar, appPkg, project)) appPkg else ""
      // Slot key: first 24 hex chars of the SHA-256 of version, jar path and kept package.
      val slotKey = sha256Hex("$STRIPPED_CACHE_VERSION\n$normJar\n$effectiveKeepPkg").take(24)
      val slotPrefix = "r-stripped-$slotKey-"
      // Named "r-stripped-<key>-<mtime>-<size>.jar". Any change to the source gives a new name and
      // therefore a miss.
      val outJar = strippedDir.resolve("$slotPrefix$srcMtime-$srcSize.jar")
      // Marks a strip that kept no entries, so it is not repeated for the same source.
      val emptyMarker = strippedDir.resolve("$slotPrefix$srcMtime-$srcSize.empty")
      // Records the source jar and kept package for the prune.
      val metaFile = strippedDir.resolve("r-stripped-$slotKey.meta")
      val isStripHit = runCatching {
        // A file of 22 bytes or less is an empty or truncated zip and does not count as a hit.
        Files.isRegularFile(outJar) && Files.size(outJar) > EMPTY_ZIP_BYTES
      }.getOrDefault(false)
      if (isStripHit) {
        markSlotLive(slotKey)
        return outJar
      }
      // An empty marker for this source version means a strip already kept nothing, so null is
      // returned without locking.
      if (Files.isRegularFile(emptyMarker)) {
        markSlotLive(slotKey)
        return null
      }
      // An IOException from creating the directory propagates to the caller.
      Files.createDirectories(strippedDir)
      // Resolve the lock path to its real location so every writer locks the same file.
      val canonicalDir = runCatching { strippedDir.toRealPath() }
        .getOrElse { strippedDir.toAbsolutePath().normalize() }
      // Per-slot lock so concurrent strip requests for the same slot serialize.
      val lockFile = canonicalDir.resolve("r-stripped-$slotKey.lock")
      // The key is the canonical lock path string, which pruneStrippedCache builds the same way.
      // Both therefore share one ReentrantLock.
      val keyLock = STRIP_LOCKS.computeIfAbsent(lockFile.toString()) { ReentrantLock() }
      // Set when the strip is actually attempted; only then do onMiss and the prune run.
      var performedMiss = false
      var result: Path? = null
      // Taking the in-process lock first means only one thread of this JVM calls channel.lock() on
      // the file. A second thread would otherwise get OverlappingFileLockException instead of
      // waiting.
      keyLock.withLock {
        // The in-process lock is complemented by an OS-level file lock against other processes.
        FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
          channel.lock().use {
        // Re-check inside the lock: another writer may have produced the slot meanwhile.
        val isArrivedHit = runCatching {
          Files.isRegularFile(outJar) && Files.size(outJar) > EMPTY_ZIP_BYTES
        }.getOrDefault(false)
        if (isArrivedHit) {
          markSlotLive(slotKey)
          result = outJar
          return@use
        }
        if (Files.isRegularFile(emptyMarker)) {
          markSlotLive(slotKey)
          result = null
          return@use
        }

        performedMiss = true
        val appDir = effectiveKeepPkg.replace('.', '/')
        var keptCount = 0
        // The temp name carries the slot prefix and ends in .tmp. prunePriorSlotFiles skips it,
        // and pruneStrippedCache deletes it after tmpMaxAgeMs.
        val tmpFile = Files.createTempFile(strippedDir, "$slotPrefix$srcMtime-$srcSize", ".jar.tmp")
        try {
          try {
            ZipFile(normJar.toFile()).use { src ->
              ZipOutputStream(Files.newOutputStream(tmpFile)).use { dst ->
                val seenNames = HashSet<String>()
                val srcEntries = src.entries()
                while (srcEntries.hasMoreElements()) {
                  val entry = srcEntries.nextElement()
                  if (entry.isDirectory) continue
                  if (isForeignREntry(entry.name, appDir)) continue
                  // The first entry of a duplicated name is kept. ZipOutputStream rejects a
                  // repeated name with ZipException.
                  if (!seenNames.add(entry.name)) continue
                  // Copied entries get a zero timestamp.
                  val newEntry = ZipEntry(entry.name).apply { time = 0L }
                  dst.putNextEntry(newEntry)
                  src.getInputStream(entry).use { it.copyTo(dst) }
                  dst.closeEntry()
                  keptCount++
                }
              }
            }
          } catch (e: IOException) {
            // On failure result stays null but performedMiss is set, so onMiss and the prune still
            // run. The finally block deletes tmpFile.
            Logger.getInstance(AsfpClassFileFinder::class.java)
              .warn("Failed to strip foreign R classes from $normJar", e)
            return@use
          }
          // The .meta file is written before the data file.
          writeAtomically(metaFile) { tmp -> Files.writeString(tmp, "$normJar\n$effectiveKeepPkg\n", StandardCharsets.UTF_8) }
          // No entries kept: publish the empty marker instead of a jar.
          if (keptCount == 0) {
            Files.deleteIfExists(tmpFile)
            writeAtomically(emptyMarker) { tmp -> Files.writeString(tmp, "") }
            // The empty marker is kept, and data files of earlier source versions of this slot are
            // removed.
            prunePriorSlotFiles(strippedDir, slotPrefix, emptyMarker)
            markSlotLive(slotKey)
            result = null
            return@use
          }
          try {
            // REPLACE_EXISTING lets a concurrent writer's output for the same version be
            // overwritten.
            Files.move(tmpFile, outJar, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
          } catch (e: AtomicMoveNotSupportedException) {
            // Fall back to a plain replacing move.
            Files.move(tmpFile, outJar, StandardCopyOption.REPLACE_EXISTING)
          }
          // Drop this slot's outputs for earlier source versions.
          prunePriorSlotFiles(strippedDir, slotPrefix, outJar)
          markSlotLive(slotKey)
          result = outJar
        } finally {
          // Removes whatever partial output is left; a no-op after a successful move.
          Files.deleteIfExists(tmpFile)
        }
          }
        }
      }
      // Runs after both locks are released.
      if (performedMiss) {
        onMiss?.invoke()
        // slotKey is always protected here. The slot just used survives even when project is null
        // and nothing was recorded live.
        if (pruneOnMiss) pruneStrippedCache(
          strippedDir,
          activeAppPackages(project),
          protectedSlots = liveSlotKeys() + ((callSlots ?: emptySet<String>()) + slotKey),
        )
      }
      return result
    }

    // TestOnly: number of jars currently in the cache.
    internal fun cachedJarCountForTest(): Int = synchronized(CACHE) { CACHE.size }
    // TestOnly: number of projects currently referencing a given jar in the cache.
    internal fun cachedRefProjectCountForTest(jarPath: Path): Int =
      synchronized(CACHE) { CACHE[jarPath.toAbsolutePath().normalize()]?.refProjects?.size ?: 0 }

    // Must be called inside `synchronized(CACHE)`. Evicted entries are collected in [toClose]
    // for the caller to close after releasing the lock.
    private fun evictOverflowLocked(toClose: MutableList<JarEntries>) {
      // The map is access-ordered, so iteration evicts least recently used jars first until the
      // size is back at MAX_OPEN_JARS.
      if (CACHE.size <= MAX_OPEN_JARS) return
      val iter = CACHE.iterator()
      while (CACHE.size > MAX_OPEN_JARS && iter.hasNext()) {
        toClose.add(iter.next().value)
        iter.remove()
      }
    }

    // Returns cached JarEntries for [jarPath], opening and indexing the jar on miss.
    // [project] is recorded on the cache entry so disposal can free its references.
    private fun getJarEntries(jarPath: Path, project: Project?): JarEntries? {
      val normalizedPath = jarPath.toAbsolutePath().normalize()

      val attrs = try {
        Files.readAttributes(normalizedPath, BasicFileAttributes::class.java)
      } catch (e: IOException) {
        // Path no longer resolvable — drop any stale cache entry.
        synchronized(CACHE) { CACHE.remove(normalizedPath) }?.close()
        return null
      }
      if (!attrs.isRegularFile) {
        synchronized(CACHE) { CACHE.remove(normalizedPath) }?.close()
        return null
      }
      val originalLastModifiedMillis = attrs.lastModifiedTime().toMillis()
      val originalSize = attrs.size()

      // Fast hit: cache entry matches the file's current mtime and size.
      synchronized(CACHE) {
        // The map is access-ordered, so even a get reorders it and must happen under the lock.
        CACHE[normalizedPath]
          ?.takeIf { it.lastModifiedMillis == originalLastModifiedMillis && it.size == originalSize }
          ?.let { entry ->
            if (project != null && !project.isDisposed) entry.refProjects.add(project)
            return entry
          }
      }

      // Open and index the jar outside the lock; close it again if indexing fails.
      var fetchedFresh: ZipFile? = null
      val freshEntries: JarEntries = try {
        val z = ZipFile(normalizedPath.toFile())
        fetchedFresh = z
        // META-INF entries are left out of the index, so they are never returned as class content.
        val entries = z.stream()
          .filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
          .map { it.name }
          .toList()
          .toSet()
        JarEntries(normalizedPath, originalLastModifiedMillis, originalSize, entries, z).apply {
          if (project != null && !project.isDisposed) refProjects.add(project)
        }
      } catch (e: Exception) {
        runCatching { fetchedFresh?.close() }
        Logger.getInstance(AsfpClassFileFinder::class.java)
          .warn("Failed to index entries in $normalizedPath", e)
        // A jar that failed to index is cached with no entries and no ZipFile. It is not retried
        // until its mtime or size changes.
        JarEntries(normalizedPath, originalLastModifiedMillis, originalSize, emptySet(), null)
      }
      onAfterJarOpenBeforePublishForTest?.invoke()

      // Re-check and publish under the lock: a matching entry published meanwhile wins and
      // ours is closed; otherwise ours replaces the cached one.
      var toClose: JarEntries? = null
      val evicted = ArrayList<JarEntries>()
      val result = synchronized(CACHE) {
        val existing = CACHE[normalizedPath]
        // Another thread may have indexed the same jar version while ours was opening. The first
        // published entry wins and our duplicate is closed.
        if (existing != null &&
          existing.lastModifiedMillis == originalLastModifiedMillis &&
          existing.size == originalSize
        ) {
          if (project != null && !project.isDisposed) existing.refProjects.add(project)
          toClose = freshEntries
          existing
        } else {
          // put returns the previously cached entry for a stale mtime or size; that entry is
          // closed after the lock is released.
          toClose = CACHE.put(normalizedPath, freshEntries)
          evictOverflowLocked(evicted)
          freshEntries
        }
      }
      // The entry being returned is never closed.
      toClose?.takeIf { it !== result }?.close()
      for (old in evicted) old.close()
      return result
    }

    // Evicts cached jars whose path starts with [prefix] and closes their ZipFiles.
    // With [onlyIfUnreferenced], jars still referenced by a non-disposed project stay cached.
    internal fun clearUnderPath(prefix: Path, onlyIfUnreferenced: Boolean = false) {
      val normalizedPrefix = prefix.toAbsolutePath().normalize()
      val toClose = ArrayList<JarEntries>()
      synchronized(CACHE) {
        val iter = CACHE.iterator()
        while (iter.hasNext()) {
          val (path, jarEntries) = iter.next()
          // refProjects is a synchronized set, so iterating it needs its own monitor.
          val safeToEvict = !onlyIfUnreferenced ||
            synchronized(jarEntries.refProjects) { jarEntries.refProjects.all { it.isDisposed } }
          // Path.startsWith compares whole name components, so /a/b does not match /a/bc.
          if (path.startsWith(normalizedPrefix) && safeToEvict) {
            toClose.add(jarEntries)
            iter.remove()
          }
        }
      }
      for (jarEntries in toClose) jarEntries.close()
    }

    // Drops references to [project] from the live slots and every cached jar. Closes any jar
    // whose last reference was this project.
    fun releaseForProject(project: Project) {
      synchronized(LIVE_STRIPPED_SLOTS) { LIVE_STRIPPED_SLOTS.remove(project) }
      val toClose = ArrayList<JarEntries>()
      synchronized(CACHE) {
        val iter = CACHE.iterator()
        while (iter.hasNext()) {
          val (_, jarEntries) = iter.next()
          val removed = jarEntries.refProjects.remove(project)
          // Only a jar whose last reference was removed here is closed. Jars never referenced by
          // any project stay cached.
          if (removed && jarEntries.refProjects.isEmpty()) {
            toClose.add(jarEntries)
            iter.remove()
          }
        }
      }
      for (jarEntries in toClose) jarEntries.close()
    }

    // Wipes the entire cache along with the live-slot and grace-window state.
    fun clearCacheForTest() {
      synchronized(LIVE_STRIPPED_SLOTS) { LIVE_STRIPPED_SLOTS.clear() }
      MISSING_SOURCE_SINCE.clear()
      val toClose = synchronized(CACHE) {
        // Snapshot while locked, then clear; close outside the lock.
        val snapshot = CACHE.values.toList()
        CACHE.clear()
        snapshot
      }
      // Reset the retry counter and the indexing hook.
      closedRetryCountForTest.set(0)
      onAfterJarOpenBeforePublishForTest = null
      for (jarEntries in toClose) jarEntries.close()
    }
  }
}
