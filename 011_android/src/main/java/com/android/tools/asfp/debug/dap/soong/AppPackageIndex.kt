package com.android.tools.asfp.debug.dap.soong

import com.android.altlang.soong.psi.index.BlueprintModuleTypeIndex
import com.android.tools.asfp.project.AsfpProjectMetadata
import com.android.tools.asfp.run.app.ApkManifest
import com.android.tools.asfp.run.app.SoongAppModule
import com.android.tools.asfp.run.manifest.ManifestPackage
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.asfp.sync.SoongSyncState
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

// A map of android app id to module name for all apps in this build.
//
// This is a somewhat expensive operation, so we run in the background, as necessary.
@Service(Service.Level.PROJECT)
class AppPackageIndex(
  private val project: Project,
  private val scope: CoroutineScope,
) : Disposable {

  companion object {
    private const val CHUNK_SIZE = 64
    private const val DEBOUNCE_MILLIS = 200L
    private const val APK_SUFFIX = ".apk"
    private val INDEXED_RULE_TYPES = BlueprintModuleSource.ANDROID_APP_RULE_TYPES

    @JvmStatic
    fun getInstance(project: Project): AppPackageIndex = project.service()

    private fun mayChangeApplicationIds(event: VFileEvent, buildTop: String?): Boolean {
      val path = event.path
      // Build outputs are tracked separately by changesBuiltApk.
      if (isBuildOutput(path, buildTop)) return false
      val oldName = oldNameOf(event)
      val declarationTouched =
        isDeclarationFile(path.substringAfterLast('/')) || oldName?.let(::isDeclarationFile) == true
      // Create events carry their own directory flag; other events use the file's flag, or false
      // when there is no file.
      val isDirectory = (event as? VFileCreateEvent)?.isDirectory ?: (event.file?.isDirectory ?: false)
      return declarationTouched ||
        // Creating, deleting or renaming a directory may add or remove declarations.
        (isDirectory && (event !is VFilePropertyChangeEvent || oldName != null))
    }

    // Writing, renaming or deleting an APK under the build output may change built application ids.
    private fun changesBuiltApk(event: VFileEvent, buildTop: String?): Boolean {
      val path = event.path
      if (!isBuildOutput(path, buildTop)) return false
      return path.endsWith(APK_SUFFIX) || oldNameOf(event)?.endsWith(APK_SUFFIX) == true
    }

    /**
     * With buildTop "/src/top", "/src/top/out/app.apk" is an output, and so is any path containing
     * "/out/target/" or "/out/soong/".
     */
    private fun isBuildOutput(path: String, buildTop: String?): Boolean =
      (buildTop != null && path.startsWith("$buildTop/out/")) ||
        // Also match the usual output directories anywhere in the path.
        path.contains("/out/target/") ||
        path.contains("/out/soong/")

    /**
     * Only a rename carries an old name; other property changes give null.
     */
    private fun oldNameOf(event: VFileEvent): String? =
      (event as? VFilePropertyChangeEvent)?.takeIf { it.propertyName == "name" }?.oldValue as? String

    // This is a name-based check; we do not actually look at the contents.
    private fun isDeclarationFile(name: String) = name.endsWith(".bp") || (name.endsWith(".xml") && name.contains("manifest", ignoreCase = true))
  }

  /**
   * Requests a rebuild when indexing finishes, since declarations are not read in dumb mode.
   */
  class SmartModeListener(private val project: Project) : DumbService.DumbModeListener {
    override fun exitDumbMode() {
      // Skip projects whose metadata service was never created.
      if (project.serviceIfCreated<AsfpProjectMetadata>() == null) return
      getInstance(project).requestBuild()
    }
  }

  /** Parsed declarations for one set of inputs. */
  private class Declarations(val moduleNames: List<String>, val modulesById: Map<String, List<String>>)

  /** The complete result of a build, carrying the [inputs] it was built for. */
  private class Snapshot(
    val inputs: Inputs,
    val declarations: Declarations,
    // The build ran before module-info became current, so built APKs may not be known yet.
    val awaitingModuleInfo: Boolean,
    val modulesById: Map<String, List<String>>,
  )

  /** The inputs a snapshot was built from; the snapshot is stale once they change. */
  private data class Inputs(
    val sourceModificationCount: Long,
    val syncState: SoongSyncState?,
    val apkModificationCount: Long,
    val moduleInfoStamp: InputStamp?,
  )

  private val sourceModificationCount = AtomicLong()
  private val apkModificationCount = AtomicLong()
  private val snapshot = MutableStateFlow<Snapshot?>(null)

  // Guards the channel and the builder reference.
  private val buildLock = Any()
  /**
   * CONFLATED keeps at most one pending request, so requests during a build cause exactly one more
   * build.
   */
  private var buildRequests = Channel<Unit>(Channel.CONFLATED)
  private var builderJob: Job

  // Application ids read from built APKs, keyed by path and validated by modification time and size.
  private val builtApkIds = HashMap<Path, BuiltApkId>()

  // Test hooks: observe builds and inject APK manifest reading.
  @VisibleForTesting @Volatile internal var beforeBuild: (suspend () -> Unit)? = null
  @VisibleForTesting @Volatile internal var readApkManifest: (Path) -> ApkManifest? = ApkManifest::read

  init {
    project.messageBus.connect(this).subscribe(
      VirtualFileManager.VFS_CHANGES,
      object : BulkFileListener {
        override fun after(events: List<VFileEvent>) {
          val buildTop = project.serviceIfCreated<AsfpProjectMetadata>()?.androidBuildTopPath?.toString()
          if (events.any { mayChangeApplicationIds(it, buildTop) }) {
            sourceModificationCount.incrementAndGet()
            requestBuild()
          }
          if (events.any { changesBuiltApk(it, buildTop) }) {
            apkModificationCount.incrementAndGet()
            requestBuild()
          }
        }
      }
    )
    builderJob = startBuilder(buildRequests)
    // Rebuild after each successful Soong sync.
    scope.launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
      SoongSyncManager.getInstance(project).syncSuccesses.collect { requestBuild() }
    }
    // Rebuild whenever module-info is rebuilt, skipping the value current at subscription.
    scope.launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
      val database = SoongModuleResolver.getInstance(project).moduleInfoDatabase
      // A StateFlow replays its current value to a new collector; that value is read first so it
      // does not trigger a build.
      val initial = database.buildCount.value
      database.buildCount.collect { count ->
        if (count != initial) requestBuild()
      }
    }
  }

  private fun startBuilder(requests: Channel<Unit>): Job = scope.launch(Dispatchers.Default) {
    for (request in requests) {
      // Coalesce a burst of events into a single rebuild; the channel's `CONFLATED` behavior means an arbitrary number of requests across a debounce period will only buffer and issue a single build.
      delay(DEBOUNCE_MILLIS)
      rebuildUntilFresh()
    }
  }

  /**
   * The app modules for the application id of [processName], or an empty list until the first snapshot exists.
   */
  fun modulesFor(processName: String): List<String> {
    // The id is the process name up to the first ':', e.g. "com.example.app:remote" gives
    // "com.example.app"; a name starting with ':' gives an empty list.
    val applicationId = processName.substringBefore(':').takeIf { it.isNotEmpty() } ?: return emptyList()
    val current = snapshot.value
    if (current == null) {
      requestBuild()
      return emptyList()
    }
    // A stale snapshot is still returned at once; the rebuild only runs in the background, so
    // callers never wait here.
    if (!isFresh(current, currentInputs())) requestBuild()
    return current.modulesById[applicationId].orEmpty()
  }

  fun requestBuild() {
    synchronized(buildLock) {
      // trySend never suspends here; on a closed channel it just fails.
      buildRequests.trySend(Unit)
    }
  }

  /** Waits for an index derived from the current inputs and no pending module-info replace. */
  @VisibleForTesting
  suspend fun awaitFresh() {
    val database = SoongModuleResolver.getInstance(project).moduleInfoDatabase
    requestBuild()
    // combine re-evaluates on every new snapshot and every module-info build, not only on snapshot
    // changes.
    combine(snapshot, database.buildCount) { current, _ -> current }.first { current ->
      when {
        current == null -> false
        // Asks the database to finish its pending build, which bumps buildCount and re-runs this
        // check through combine.
        current.awaitingModuleInfo && database.isBuildPending -> {
          database.readyDatabase()
          false
        }
        !isFresh(current, currentInputs()) -> {
          requestBuild()
          false
        }
        else -> true
      }
    }
  }

  private fun currentInputs() = Inputs(
    sourceModificationCount.get(),
    SoongSyncManager.getInstance(project).syncState,
    apkModificationCount.get(),
    SoongModuleResolver.getInstance(project).moduleInfoDatabase.moduleInfoStamp(),
  )

  // A snapshot built before module-info was current goes stale once module-info is current.
  private fun isFresh(snapshot: Snapshot, inputs: Inputs) =
    snapshot.inputs == inputs &&
      (!snapshot.awaitingModuleInfo || !SoongModuleResolver.getInstance(project).moduleInfoDatabase.isCurrent)

  private suspend fun rebuildUntilFresh() {
    while (true) {
      val inputs = currentInputs()
      val previous = snapshot.value
      // Inputs may change while a build runs, so the loop repeats until the stored snapshot
      // matches the inputs read just before the check.
      if (previous != null && isFresh(previous, inputs)) return
      try {
        beforeBuild?.invoke()
        // A null result means the index was in dumb mode; the previous snapshot stays, and
        // SmartModeListener requests another build when indexing ends.
        val current = build(inputs, previous) ?: return
        snapshot.value = current
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Logger.getInstance(AppPackageIndex::class.java).warn("Failed to map application ids to app modules", e)
        // After a failure the previous snapshot stays in place; the next request retries.
        return
      }
    }
  }

  private suspend fun build(inputs: Inputs, previous: Snapshot?): Snapshot? {
    // Declaration scans only depend on sources and sync metadata, so APK-only changes reuse the previous scan.
    val declarations =
      previous
        ?.takeIf {
          // Declarations depend only on sources and sync state, so a changed APK count or
          // module-info stamp alone skips the scan.
          it.inputs.sourceModificationCount == inputs.sourceModificationCount &&
            it.inputs.syncState == inputs.syncState
        }
        ?.declarations
        ?: readDeclarations() ?: return null
    val builtApks =
      withContext(Dispatchers.IO) { readBuiltApks(declarations.moduleNames, inputs.syncState?.androidProductOut) }
    // The declaration lists are copied because a reused Declarations is shared between snapshots
    // and must not gain built APK entries.
    val modulesById = declarations.modulesById.mapValuesTo(mutableMapOf()) { it.value.toMutableList() }
    for ((applicationId, moduleName) in builtApks.applicationIds) {
      val modules = modulesById.getOrPut(applicationId) { mutableListOf() }
      if (moduleName !in modules) modules.add(moduleName)
    }
    // Built APKs read while module-info was not current mark the snapshot as awaiting it, so
    // isFresh treats it as stale once module-info becomes current.
    return Snapshot(inputs, declarations, !builtApks.moduleInfoCurrent, modulesById)
  }

  // The indexed declarations, read in chunks so the IDE stays responsive; null in dumb mode.
  private suspend fun readDeclarations(): Declarations? {
    val names =
      readAction {
        if (DumbService.isDumb(project)) return@readAction null
        INDEXED_RULE_TYPES.flatMap { BlueprintModuleTypeIndex.Util.getModuleNamesByType(project, it) }.distinct().sorted()
      } ?: return null
    val modulesById = mutableMapOf<String, MutableList<String>>()
    // Each chunk of 64 names takes its own read action so write actions can run between chunks;
    // entering dumb mode mid-scan abandons the whole scan.
    for (chunk in names.chunked(CHUNK_SIZE)) {
      val ids = readAction {
        if (DumbService.isDumb(project)) return@readAction null
        chunk.flatMap { name ->
          ManifestPackage.moduleDefs(project, name, INDEXED_RULE_TYPES)
            .flatMap { def ->
              buildSet {
                // Custom process names become keys as well, mapping to the same module as the
                // application id.
                ManifestPackage.applicationIdOf(def)?.let(::add)
                addAll(ManifestPackage.customProcessNamesOf(def))
              }.map { it to name }
            }
        }
      } ?: return null
      for ((id, name) in ids) {
        val modules = modulesById.getOrPut(id) { mutableListOf() }
        if (name !in modules) modules.add(name)
      }
    }
    return Declarations(names, modulesById)
  }

  private data class BuiltApkId(
    val lastModified: FileTime,
    val size: Long,
    val applicationId: String?,
  )

  private class BuiltApks(
    val applicationIds: List<Pair<String, String>>,
    val moduleInfoCurrent: Boolean,
  )

  private suspend fun readBuiltApks(moduleNames: List<String>, productOut: Path?): BuiltApks {
    /**
     * No product out means no APK can be read, so every cached entry is dropped.
     */
    if (productOut == null) {
      // Without a product out directory no built APK can be found.
      builtApkIds.clear()
      return BuiltApks(emptyList(), moduleInfoCurrent = true)
    }
    val resolver = SoongModuleResolver.getInstance(project)
    val moduleInfoCurrent = resolver.moduleInfoDatabase.isCurrent
    val apkDevicePaths = resolver.moduleInfoSource.installedApkDevicePaths()
    val applicationIds = mutableListOf<Pair<String, String>>()
    val apks = mutableSetOf<Path>()
    for (moduleName in moduleNames) {
      // A cancelled build stops between modules instead of reading every APK.
      currentCoroutineContext().ensureActive()
      val devicePath = apkDevicePaths[moduleName] ?: continue
      val apk = SoongAppModule.builtApk(productOut, devicePath) ?: continue
      apks.add(apk)
      builtApplicationId(apk)?.let { applicationIds.add(it to moduleName) }
    }
    // Keep the cache while module-info is neither loaded nor current.
    if (apkDevicePaths.isNotEmpty() || moduleInfoCurrent) builtApkIds.keys.retainAll(apks)
    return BuiltApks(applicationIds, moduleInfoCurrent)
  }

  private fun builtApplicationId(apk: Path): String? {
    val attributes =
      try {
        // Missing, unreadable or non-regular files count as absent and drop their cache entry.
        Files.readAttributes(apk, BasicFileAttributes::class.java).takeIf { it.isRegularFile }
      } catch (e: IOException) {
        null
      }
    if (attributes == null) {
      builtApkIds.remove(apk)
      return null
    }
    // A cached entry is reused only while both modification time and size match; a cached null id
    // is reused too, so unreadable APKs are not parsed again.
    builtApkIds[apk]
      ?.takeIf { it.lastModified == attributes.lastModifiedTime() && it.size == attributes.size() }
      ?.let {
        return it.applicationId
      }
    val identity =
      BuiltApkId(attributes.lastModifiedTime(), attributes.size(), readApkManifest(apk)?.applicationId)
    builtApkIds[apk] = identity
    return identity.applicationId
  }

  override fun dispose() {
    // Serves as the parent Disposable of the message bus connection.
  }

  @VisibleForTesting
  internal suspend fun resetForTest() {
    beforeBuild = null
    readApkManifest = ApkManifest::read
    // Closing under the lock makes a concurrent requestBuild fail quietly instead of feeding the
    // old builder.
    val previousBuilder = synchronized(buildLock) {
      buildRequests.close()
      builderJob
    }
    // Joined outside the lock, since a suspension point is not allowed inside synchronized.
    previousBuilder.cancelAndJoin()
    synchronized(buildLock) {
      builtApkIds.clear()
      snapshot.value = null
      buildRequests = Channel(Channel.CONFLATED)
      builderJob = startBuilder(buildRequests)
    }
  }
}
