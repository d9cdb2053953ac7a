/*
 * Keeps a per-project record of clangd compile commands and hands them to whichever clangd session
 * is current and ready, replaying the remembered set each time a new session becomes ready. Exact
 * commands arrive through push or pushEntries and provisional ones through onFileOpened;
 * recordEntriesLocked stamps each with a rising revision under lock and returns a PendingPush that
 * is sent only after the lock is released. startSession installs a session, sessionReady replays
 * commands into it and sessionStopped clears it, while hostChanged and discardOverlayAndRestart
 * re-read the host snapshot on the IO dispatcher and use a generation counter so only the latest
 * call applies its result. A second strand watches the user clangd config file through VFS events,
 * a watched root and a timed poll, and calls materializeHostConfig when that file's stamp changes.
 */
package com.android.altlang.clangd.lsp

import com.android.altlang.compdb.ActiveCompDbService
import com.android.altlang.compdb.CompDbSynthesizer
import com.android.altlang.compdb.NativeCompileCommand
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.application
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.TestOnly

/**
 * Owns the remembered compile-command store and timing policy, plus lifecycle and config state: it
 * turns native compile commands into clangd-ready entries and pushes them to the active [ClangdSession].
 *
 * The manager holds the cached host snapshot, user-config watchers, and listener references that
 * survive `clangd` restarts. Session-local gate state lives on [ClangdSession].
 *
 * Timing policy: the manager is also the [ClangdGatePolicy]. It remembers every recorded command
 * ([desired]) and decides whether a file starts open or behind clangd's startup gate ([startsOpen]).
 * In on-demand mode a file starts open only after an explicit open ([forcedOpen]) or when it was
 * marked at startup ([ungatedAtStartup]). Listeners registered via [addListener] belong to the
 * manager and survive restarts.
 */
@Service(Service.Level.PROJECT)
class ClangdSessionManager(
    private val project: Project,
    private val scope: CoroutineScope,
) : ClangdGatePolicy {
    /**
     * Guards desired, nextRevision, current, currentReady and the watch handle and generation;
     * methods compute under it and release it before pushing to a session, disposing one or
     * removing a watch handle.
     */
    internal val lock = Any()

    /** Remembered commands, keyed by file. */
    private val desired = HashMap<CxxFileKey, DesiredCommand>()

    /** Monotonic counter stamped onto each recorded command and each close. */
    private var nextRevision: Long = 0L

    /** The active session, or null between stop and the next start. */
    private var current: ClangdSession? = null
    /**
     * Set true only by sessionReady for the current session and reset whenever current changes;
     * recordEntriesLocked builds a push only while it is true, so commands recorded earlier wait
     * in desired and reach the session through sessionReady's replay.
     */
    private var currentReady: Boolean = false

    /** Keys marked by [markUngatedAtStartup]; they start with their gate open. */
    private val ungatedAtStartup: MutableSet<CxxFileKey> = ConcurrentHashMap.newKeySet()

    /** Keys force-opened via [openGate]; cleared by an exact command or a close. */
    private val forcedOpen: MutableSet<CxxFileKey> = ConcurrentHashMap.newKeySet()

    /** Per-key in-flight provisional-compile jobs (manager-global; survives session restart). */
    private val provisionalJobs = ConcurrentHashMap<CxxFileKey, Job>()

    /** In-flight host-connection resolution job, if any. */
    private var hostSnapshotJob: Job? = null

    /** In-flight host change recovery. Must not hold [lock] while joining it. */
    @Volatile private var hostChangedJob: Job? = null

    /** In-flight user-config refresh job; a newer matching VFS event replaces it. */
    @Volatile private var userConfigRefreshJob: Job? = null

    /** In-flight user-config freshness poll job. */
    private var userConfigWatchJob: Job? = null

    /** Watch on the user-config directory, registered while a host config YAML is active. */
    private var userConfigWatchHandle: UserConfigWatchHandle? = null
    /**
     * Slash-separated directory covered by userConfigWatchHandle; lets registerUserConfigWatchRoot
     * skip registering the same directory twice.
     */
    private var watchedUserConfigDir: String? = null
    /**
     * Bumped by every registration attempt and every clear; registerUserConfigWatchRoot compares
     * it after addRootToWatch returns, so a handle from a superseded attempt is removed instead of
     * stored.
     */
    private var userConfigWatchGeneration: Long = 0L

    /** Exact linked-tree and real-file paths that represent the current user clangd config source. */
    @Volatile private var userConfigTargetPaths: Set<String> = emptySet()

    /** Last observed user-config file stamp used by the poll. */
    @Volatile private var lastUserConfigStamp: FileStamp = FileStamp.MISSING
    /**
     * Source of user-config watch handles; when it is still the default in unit-test mode,
     * registerUserConfigWatchRoot registers nothing.
     */
    @Volatile internal var userConfigRootWatcher: UserConfigRootWatcher =
        DEFAULT_USER_CONFIG_ROOT_WATCHER

    /** Listeners re-notified whenever file state changes (kept stable across restarts by this manager). */
    private val listeners = CopyOnWriteArrayList<FileStateListener>()

    /**
     * Generation shared by hostChanged and discardOverlayAndRestart: each call increments it and
     * its job stores a snapshot only if the count still equals its own value. If two calls take 3
     * and 4 and job 3 finishes last, it sees 4 and drops its result.
     */
    internal val hostChangedCount = AtomicInteger(0)

    @Volatile
    @get:TestOnly
    var restartCountForTests = 0
        internal set

    /**
     * Written under lock but read without it in several places; volatile makes the latest
     * reference visible, and applyCachedHostSnapshot compares against it by identity.
     */
    @Volatile private var cachedHostSnapshot: ClangdHostSnapshot? = null

    /**
     * Goes through cachedHostSnapshot(), so the database-mode override is already applied.
     */
    @get:TestOnly
    val cachedHostSnapshotForTests: ClangdHostSnapshot?
        get() = cachedHostSnapshot()

    /**
     * Passed to each ClangdSession in startSession, so a change affects only sessions started
     * afterwards.
     */
    @Volatile internal var failOpenTimeoutMs: Long = DEFAULT_FAIL_OPEN_TIMEOUT_MS
    /**
     * Read before every delay of the poll loop, so a change takes effect on the next iteration.
     */
    @Volatile internal var userConfigPollIntervalMs: Long = DEFAULT_USER_CONFIG_POLL_INTERVAL_MS
    /**
     * Replaces the snapshot's database mode in computeHostSnapshot, cachedHostSnapshot() and
     * isDefaultGated.
     */
    @Volatile internal var databaseModeOverrideForTests: CompileDatabaseMode? = null
    /**
     * Used instead of the resolved user clangd config file wherever effectiveUserConfigFile is
     * asked.
     */
    @Volatile internal var userConfigFileOverrideForTests: Path? = null
    /**
     * Used instead of the os.name system property by effectiveOsName.
     */
    @Volatile internal var osNameOverrideForTests: String? = null

    /**
     * The bus connection is tied to scope, so the subscription ends when the scope does;
     * VFS_CHANGES_BG delivers events off the UI thread.
     */
    init {
        // Refresh on user-config VFS changes; drop the watch root once the scope ends.
        project.messageBus.connect(scope).subscribe(
            VirtualFileManager.VFS_CHANGES_BG,
            object : BulkFileListenerBackgroundable {
                // All filtering happens in onUserConfigVfsEvents; this only forwards the batch.
                override fun after(events: MutableList<out VFileEvent>) {
                    onUserConfigVfsEvents(events)
                }
            },
        )
        // When the scope's job completes, any registered watch root is removed; if the scope has
        // no Job element, nothing is registered.
        scope.coroutineContext[Job]?.invokeOnCompletion { clearUserConfigWatchRequest() }
    }

    /** Read the host's clangd snapshot, applying the test database-mode override. */
    internal fun computeHostSnapshot(): ClangdHostSnapshot =
        ClangdHost.snapshot(project).let { snapshot ->
            databaseModeOverrideForTests?.let { snapshot.copy(databaseMode = it) } ?: snapshot
        }

    /** Compute the host snapshot and cache it. */
    internal fun resolveHostSnapshot(): ClangdHostSnapshot =
        computeHostSnapshot().also(::cacheHostSnapshot)

    /**
     * Stores under lock, then applies outside it; the apply step's identity check makes a later
     * store win.
     */
    private fun cacheHostSnapshot(snapshot: ClangdHostSnapshot) {
        synchronized(lock) {
            cachedHostSnapshot = snapshot
        }
        applyCachedHostSnapshot(snapshot, updateWatcher = true)
    }

    /**
     * If another thread cached a newer snapshot between the store and this call, nothing happens,
     * so an older snapshot never overwrites clangdMajor on ActiveCompDbService or the watcher.
     */
    private fun applyCachedHostSnapshot(snapshot: ClangdHostSnapshot, updateWatcher: Boolean) {
        if (cachedHostSnapshot !== snapshot || project.isDisposed) return
        ActiveCompDbService.getInstance(project).clangdMajor = snapshot.clangdMajor
        if (updateWatcher) updateUserConfigWatcher(snapshot)
    }

    /**
     * Null until a snapshot has been resolved; copies only when the override differs, so otherwise
     * the same cached instance is returned.
     */
    internal fun cachedHostSnapshot(): ClangdHostSnapshot? = cachedHostSnapshot?.let { snapshot ->
        databaseModeOverrideForTests?.let { if (snapshot.databaseMode != it) snapshot.copy(databaseMode = it) else snapshot }
            ?: snapshot
    }

    /** Cached host connection, or a newly resolved one when no earlier startup activity did so. */
    internal fun currentHostSnapshot(): ClangdHostSnapshot = cachedHostSnapshot() ?: resolveHostSnapshot()

    /** Resolve the host snapshot on the IO dispatcher and start clangd once an executable is available. */
    internal fun resolveHostSnapshotInBackground(): Job = synchronized(lock) {
        // Under lock, concurrent callers share one active job; a finished or missing job is
        // replaced by a new launch.
        hostSnapshotJob?.takeIf { it.isActive } ?: scope.launch(Dispatchers.IO) {
            if (project.isDisposed) return@launch
            // Checks the cache again because another path may have resolved the snapshot since the
            // job was scheduled.
            val snapshot = cachedHostSnapshot() ?: resolveHostSnapshot()
            // startClangdIfNeeded is called only when the snapshot names a clangd executable.
            if (snapshot.clangdExecutable != null) startClangdIfNeeded(project)
        }.also { hostSnapshotJob = it }
    }

    /** Effective "gate by default": an on-demand compile-database provider gates files until opened. */
    override fun isDefaultGated(): Boolean =
        (databaseModeOverrideForTests ?: cachedHostSnapshot?.databaseMode ?: CompileDatabaseMode.ON_DEMAND) ==
            CompileDatabaseMode.ON_DEMAND

    /** Register keys whose gate starts open. */
    internal fun markUngatedAtStartup(keys: Iterable<CxxFileKey>) {
        // Concurrent set, so no lock is taken; cleared only by discardOverlayAndRestart and
        // resetForTests.
        ungatedAtStartup.addAll(keys)
    }

    /**
     * Pushes synthesized commands for [commands].
     *
     * Commands reach the active session when it is ready. When clangd is not running, commands are
     * retained and replayed when the next session becomes ready.
     */
    fun push(commands: Collection<NativeCompileCommand>, resourceDir: String?) {
        // May resolve the host snapshot synchronously on the calling thread when none is cached
        // yet.
        val clangdMajor = clangdMajor()
        // Keys come from each command's source file; if two commands share a file, associate keeps
        // the last one.
        val changes = commands.associate { CxxFileKey.of(it.sourceFile.toPath()) to it.toEntry(resourceDir, clangdMajor) }
        // Commands from push are exact, so they replace any provisional command and clear
        // force-open marks.
        pushEntries(changes, isExact = true)
    }

    /** The host's clangd major version, handed to command synthesis. */
    fun clangdMajor(): Int? = currentHostSnapshot().clangdMajor

    /**
     * Schedule a provisional first-open compile for [file], canceled on close and replaced by the
     * next open; it never overrides an exact command. Does NOT open the clangd gate. Returns the
     * launched job, or null when the open is not gated or a command is already present.
     */
    internal fun onFileOpened(file: VirtualFile): Job? {
        val key = CxxFileKey.of(file)
        // No job when the file is already ungated or any command, exact or provisional, is
        // remembered for it.
        if (!isGated(key) || hasCommand(key)) return null
        val job = scope.launch(Dispatchers.IO) {
            // Checked again because between scheduling and running, the gate may have opened or an
            // exact command may have arrived.
            if (project.isDisposed || !isGated(key) || hasCommand(key)) return@launch
            // Gives up quietly when the project has no host or the host offers no provisional
            // command for this file.
            val host = ClangdHost.forProject(project) ?: return@launch
            val provisional = host.provisionalCommand(project, file) ?: return@launch
            // Provisional entries are synthesized without a resource directory.
            val entry = provisional.toEntry(resourceDir = null, clangdMajor = clangdMajor())
            // isExact = false makes recordEntriesLocked skip the entry if an exact command was
            // recorded meanwhile.
            val push = synchronized(lock) {
                ensureActive()      // a cancellation that lands before the lock is taken must not record a stale command
                recordEntriesLocked(mapOf(key to entry), isExact = false)
            }
            // Pushed after the lock is released, and only when a ready session existed at record
            // time.
            push?.push()
        }
        // Replace and cancel this key's previous provisional job only.
        synchronized(lock) { provisionalJobs.put(key, job) }?.cancel()
        // The two-argument remove drops the mapping only while it still points at this job, so a
        // newer job for the same key stays tracked.
        job.invokeOnCompletion { provisionalJobs.remove(key, job) }
        return job
    }

    /** Record prepared command entries and push them to the ready session. */
    internal fun pushEntries(changes: Map<CxxFileKey, ClangdCompileCommandEntry>, isExact: Boolean) {
        // Nothing is recorded for a disposed project or an empty map, and no revision is consumed.
        if (project.isDisposed || changes.isEmpty()) return
        // Recording happens under lock; the session push runs outside it.
        val push = synchronized(lock) { recordEntriesLocked(changes, isExact) }
        push?.push()
    }

    /**
     * Caller must hold lock. A provisional entry never replaces an exact one; every accepted entry
     * gets a new revision. With key k remembered as exact at revision 5, a provisional entry for k
     * is skipped, while a new exact one is stored at revision 6. Returns null without a current
     * ready session or when nothing was accepted.
     */
    private fun recordEntriesLocked(
        changes: Map<CxxFileKey, ClangdCompileCommandEntry>,
        isExact: Boolean,
    ): PendingPush? {
        // Keeps the input order for the session push.
        val accepted = LinkedHashMap<CxxFileKey, ClangdSession.RevisionedCommand>()
        for ((key, entry) in changes) {
            if (!isExact && desired[key]?.isExact == true) continue
            val revision = ++nextRevision
            desired[key] = DesiredCommand(entry, isExact, revision)
            // An exact command clears the force-open mark, so startsOpen no longer reports the key
            // open on that account.
            if (isExact) forcedOpen.remove(key)
            accepted[key] = ClangdSession.RevisionedCommand(entry, isExact, revision)
        }
        return current?.takeIf { currentReady && accepted.isNotEmpty() }?.let { PendingPush(it, accepted) }
    }

    /**
     * Captures the session and commands under lock so the push can run after the lock is released.
     */
    private class PendingPush(
        private val session: ClangdSession,
        private val commands: Map<CxxFileKey, ClangdSession.RevisionedCommand>,
    ) {
        fun push() = session.pushRevisioned(commands)
    }

    /** Snapshot of the keys that have a remembered command. */
    internal fun overlayKeys(): Set<CxxFileKey> = synchronized(lock) { HashSet(desired.keys) }

    /** True when a command is currently remembered for [key]. */
    fun hasCommand(key: CxxFileKey): Boolean = synchronized(lock) { key in desired }

    /**
     * Mark [key] force-opened and open its gate in the current session, or notify listeners when no
     * session exists.
     */
    fun openGate(key: CxxFileKey) {
        // Added before the session check without the lock, so a session started later also sees
        // the key through startsOpen.
        forcedOpen += key
        // With a session, that session opens the gate; without one, listeners are notified
        // directly through onGateOpened.
        synchronized(lock) { current }?.forceOpen(key) ?: onGateOpened(key)
    }

    /** Whether the current session reports missing inputs for [key]; false without a session. */
    fun hasMissingInputs(key: CxxFileKey): Boolean =
        synchronized(lock) { current }?.hasMissingInputs(key) ?: false

    /** Whether [key]'s reads are gated by the current session; falls back to [startsOpen] without a session. */
    fun isGated(key: CxxFileKey): Boolean =
        synchronized(lock) { current }?.isGated(key) ?: !startsOpen(key)

    /** `didClose` lifecycle for [key]: cancel a provisional job, clear force-open, drop a provisional command, and hand the close revision to the session. */
    fun onFileClosed(key: CxxFileKey) {
        // Cleared outside the lock; the set is concurrent.
        forcedOpen -= key
        // Under lock: cancel and forget the provisional job, drop a provisional command and take a
        // fresh revision, all as one step against recordEntriesLocked.
        val (cancelled, closeRevision, session) = synchronized(lock) {
            val cancelled = provisionalJobs.remove(key)?.apply { cancel() }
            // Exact commands survive a close; only provisional ones are dropped.
            if (desired[key]?.isExact == false) desired -= key
            // The close revision comes from the same counter as command revisions, so a command at
            // revision 7 followed by a close gets 8 and the close is ordered after it.
            Triple(cancelled, ++nextRevision, current)
        }
        cancelled?.cancel()
        // The session, as it was under lock, is told outside the lock.
        session?.onFileClosed(key, closeRevision)
    }

    /** Re-resolve the host snapshot, coalescing overlapping calls by generation, and restart or start clangd when needed. */
    fun hostChanged(): Job = synchronized(lock) {
        // Taken before the change; used to decide on a restart when no session is running.
        val previousSnapshot = cachedHostSnapshot()
        // Cancels the previous job; the generation check below still rejects it if it already
        // passed its last cancellation point.
        hostChangedJob?.cancel()
        val generation = hostChangedCount.incrementAndGet()
        scope.launch(Dispatchers.IO) {
            if (project.isDisposed) return@launch
            // Computed outside the lock because host resolution may block.
            val newSnapshot = computeHostSnapshot()
            val accepted = synchronized(lock) {
                // A newer hostChanged or discardOverlayAndRestart call has taken a later
                // generation, so this result is dropped.
                if (hostChangedCount.get() != generation) false
                else {
                    cachedHostSnapshot = newSnapshot
                    true
                }
            }
            if (!accepted || project.isDisposed) return@launch
            // updateWatcher is false because syncMaterializedHostConfig on the next line refreshes
            // the watcher itself.
            applyCachedHostSnapshot(newSnapshot, updateWatcher = false)
            syncMaterializedHostConfig(newSnapshot.configYaml)
            val session = synchronized(lock) { current }
            // A running session whose snapshot differs in a restart-worthy way is restarted; with
            // no session, a restart-worthy change from the previous cached snapshot also restarts,
            // otherwise clangd is started if needed. A running session whose only change is config
            // YAML text keeps running, with the config synced above.
            if (session != null && requiresRestart(session.hostSnapshot, newSnapshot)) restartClangd(project)
            else if (session == null && previousSnapshot != null && requiresRestart(previousSnapshot, newSnapshot)) restartClangd(project)
            else if (session == null) startClangdIfNeeded(project)
        }.also { hostChangedJob = it }
    }

    /** Drop all remembered commands, provisional jobs and gate state, then re-resolve the host and restart clangd. */
    fun discardOverlayAndRestart(): Job = synchronized(lock) {
        // Shares the generation counter with hostChanged, so any pending host refresh is
        // superseded.
        hostChangedJob?.cancel()
        val generation = hostChangedCount.incrementAndGet()
        // Cancelled under lock; each job's completion handler then finds its map entry already
        // gone.
        provisionalJobs.values.forEach(Job::cancel); provisionalJobs.clear()
        // nextRevision is not reset, so later revisions keep rising past those the session already
        // saw.
        desired.clear(); forcedOpen.clear(); ungatedAtStartup.clear()
        scope.launch(Dispatchers.IO) {
            if (project.isDisposed) return@launch
            val newSnapshot = computeHostSnapshot()
            val accepted = synchronized(lock) {
                if (hostChangedCount.get() != generation) false
                else {
                    cachedHostSnapshot = newSnapshot
                    true
                }
            }
            if (!accepted || project.isDisposed) return@launch
            // updateWatcher is true here because no config sync follows.
            applyCachedHostSnapshot(newSnapshot, updateWatcher = true)
            // Restarts whatever the new snapshot is, unlike hostChanged.
            restartClangd(project)
        }.also { hostChangedJob = it }
    }

    /** Wait for in-flight host, user-config refresh and provisional jobs. */
    @TestOnly
    fun awaitIdleForTest() {
        // Jobs are gathered under lock and joined outside it, since they take the lock themselves;
        // the poll job is left out because it loops until cancelled.
        runBlocking {
            val jobs = synchronized(lock) {
                listOfNotNull(hostChangedJob, hostSnapshotJob, userConfigRefreshJob) + provisionalJobs.values.toList()
            }
            jobs.forEach { it.join() }
        }
    }

    /**
     * The listener lives until parentDisposable is disposed, independent of session restarts.
     */
    fun addListener(parentDisposable: Disposable, listener: FileStateListener) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    // ---- ClangdGatePolicy --------------------------------------------------

    // A file starts open once forced open, marked at startup, or when the database mode is not
    // on-demand.
    override fun startsOpen(key: CxxFileKey): Boolean =
        key in forcedOpen || key in ungatedAtStartup || !isDefaultGated()

    /**
     * Listeners hear about gate openings whether they came from a session or from openGate with no
     * session.
     */
    override fun onGateOpened(key: CxxFileKey) = notifyFileStateChanged(key)

    // ---- File-state notifications ------------------------------------------

    override fun onMissingInputsChanged(key: CxxFileKey) = notifyFileStateChanged(key)

    /**
     * Runs on the caller's thread; CopyOnWriteArrayList iterates a snapshot, so listeners may add
     * or remove during notification.
     */
    private fun notifyFileStateChanged(key: CxxFileKey) {
        listeners.forEach { it.onFileStateChanged(key) }
    }

    // ---- Session lifecycle -------------------------------------------------

    internal fun startSession(
        launchedQueryDrivers: List<String>,
        hostSnapshot: ClangdHostSnapshot,
        sink: ClangdSessionSink,
    ): ClangdSession {
        // Caching first updates clangdMajor and the user-config watcher before the session exists.
        cacheHostSnapshot(hostSnapshot)
        // The session gets a child scope, so cancelling the manager's scope also cancels session
        // work.
        val session = ClangdSession(
            launchedQueryDrivers = launchedQueryDrivers,
            hostSnapshot = hostSnapshot,
            sink = sink,
            policy = this,
            scope = scope.childScope("clangd session"),
            failOpenTimeoutMs = failOpenTimeoutMs,
        )
        // Swapped under lock with readiness reset, so pushes wait until sessionReady for the new
        // session.
        val previous = synchronized(lock) { current.also { current = session; currentReady = false } }
        // The previous session is disposed outside the lock.
        previous?.let { Disposer.dispose(it) }
        return session
    }

    /**
     * Resolves a fresh snapshot synchronously instead of reusing the cache.
     */
    internal fun startSession(launchedQueryDrivers: List<String>, sink: ClangdSessionSink): ClangdSession =
        startSession(launchedQueryDrivers, resolveHostSnapshot(), sink)

    /**
     * Replays every remembered command into a newly ready session; ignored if the session has
     * already been replaced.
     */
    internal fun sessionReady(session: ClangdSession) {
        // Read before taking lock, because it runs a read action.
        val openKeys = openFileKeys()
        val provisional = LinkedHashMap<CxxFileKey, ClangdSession.RevisionedCommand>()
        val exact = LinkedHashMap<CxxFileKey, ClangdSession.RevisionedCommand>()
        synchronized(lock) {
            if (current !== session) return
            currentReady = true
            // Provisional commands for files no longer open are dropped; exact commands are kept.
            desired.entries.retainAll { (key, command) -> command.isExact || key in openKeys }
            // One fresh revision marks every exact command whose file is not open. With open files
            // {a}, a exact at revision 3 and b exact at revision 4, b carries close revision 5 and
            // a carries 0.
            val closeRevision = ++nextRevision
            for ((key, command) in desired) {
                val destination = if (command.isExact) exact else provisional
                destination[key] = ClangdSession.RevisionedCommand(
                    command.entry,
                    command.isExact,
                    command.revision,
                    if (command.isExact && key !in openKeys) closeRevision else 0L,
                )
            }
        }
        // Provisional commands are pushed before exact ones; the two maps never share a key.
        session.pushRevisioned(provisional)
        session.pushRevisioned(exact)
    }

    /**
     * Clears current only when it is this session; the given session is disposed either way.
     */
    internal fun sessionStopped(session: ClangdSession) {
        synchronized(lock) {
            if (current === session) { current = null; currentReady = false }
        }
        Disposer.dispose(session)
    }

    /** Drivers from the active launch, or `null` when idle. */
    internal fun launchedQueryDrivers(): List<String>? = synchronized(lock) { current?.launchedQueryDrivers }

    @TestOnly
    fun resetForTests() {
        // Provisional jobs are cancelled outside the lock.
        provisionalJobs.values.forEach(Job::cancel)
        // Cleared outside the lock like the cancels above it.
        provisionalJobs.clear()
        val old = synchronized(lock) {
            hostChangedJob?.cancel(); hostChangedJob = null
            hostSnapshotJob?.cancel(); hostSnapshotJob = null
            userConfigRefreshJob?.cancel(); userConfigRefreshJob = null
            userConfigWatchJob?.cancel(); userConfigWatchJob = null
            desired.clear()
            nextRevision = 0L
            current.also { current = null; currentReady = false }
        }
        // Takes lock itself, so it runs after the locked block.
        clearUserConfigWatchRequest()
        old?.let { Disposer.dispose(it) }
        cachedHostSnapshot = null
        databaseModeOverrideForTests = null
        userConfigFileOverrideForTests = null
        osNameOverrideForTests = null
        userConfigRootWatcher = DEFAULT_USER_CONFIG_ROOT_WATCHER
        userConfigTargetPaths = emptySet()
        userConfigRealPathCountForTests.set(0)
        userConfigRealPathInWriteActionCountForTests.set(0)
        lastUserConfigStamp = FileStamp.MISSING
        ungatedAtStartup.clear()
        forcedOpen.clear()
        hostChangedCount.set(0); restartCountForTests = 0; failOpenTimeoutMs = DEFAULT_FAIL_OPEN_TIMEOUT_MS
        userConfigPollIntervalMs = DEFAULT_USER_CONFIG_POLL_INTERVAL_MS
    }

    // ---- config + watchers ------------------------------------------------

    internal fun onHostConfigMaterialized(configYaml: String?, osName: String) {
        // The returned active config is not needed here; only the stamp and watcher are refreshed.
        refreshUserConfigStampAndWatcher(configYaml, osName)
    }

    /**
     * Returns null and stops watching when there is no YAML, the OS is Windows or the project is
     * disposed; otherwise records the user config file's current stamp as the baseline the poll
     * compares against.
     */
    private fun refreshUserConfigStampAndWatcher(configYaml: String?, osName: String): ActiveHostConfig? {
        if (configYaml.isNullOrBlank() || isWindows(osName) || project.isDisposed) {
            lastUserConfigStamp = FileStamp.MISSING
            disableUserConfigWatcher()
            return null
        }
        val activeUserConfig = effectiveUserConfigFile(osName)
        // A null or absent file yields FileStamp.MISSING.
        lastUserConfigStamp = statStamp(activeUserConfig)
        if (activeUserConfig == null) disableUserConfigWatcher() else enableUserConfigWatcher(activeUserConfig)
        return ActiveHostConfig(configYaml = configYaml, userConfig = activeUserConfig)
    }

    /**
     * The override wins, then the os.name property.
     */
    private fun effectiveOsName(): String = osNameOverrideForTests ?: System.getProperty("os.name") ?: ""

    private fun effectiveUserConfigFile(osName: String): Path? = userConfigFileOverrideForTests ?: resolveUserClangdConfigFile(osName)

    /**
     * Tries to infer the home directory from the config file path first, then falls back to
     * resolveRealUserHomePath.
     */
    private fun effectiveRealUserHome(userConfigFile: Path?, osName: String): Path? =
        inferMacOsUserHomeFromConfigFile(userConfigFile, osName) ?: resolveRealUserHomePath()

    private fun syncMaterializedHostConfig(configYaml: String?) {
        val osName = effectiveOsName()
        // Also refreshes the baseline stamp, so the poll does not sync again for the same change.
        val activeConfig = refreshUserConfigStampAndWatcher(configYaml, osName) ?: return
        val compDbDir = CompDbSynthesizer.getSynthesizedCompDbDir(project)
        // Writes only when the synthesized compile-database directory already exists; it is not
        // created here.
        if (Files.isDirectory(compDbDir)) {
            materializeHostConfig(
                compDbDir = compDbDir,
                configYaml = activeConfig.configYaml,
                userConfigFile = activeConfig.userConfig,
                realUserHome = effectiveRealUserHome(activeConfig.userConfig, osName),
                osName = osName,
            )
        }
    }

    /**
     * Targets and poll are cleared under lock; clearUserConfigWatchRequest takes the lock itself
     * afterwards.
     */
    private fun disableUserConfigWatcher() {
        synchronized(lock) {
            userConfigTargetPaths = emptySet()
            userConfigWatchJob?.cancel(); userConfigWatchJob = null
        }
        clearUserConfigWatchRequest()
    }

    /**
     * A user config file is watched only for a non-blank YAML, a non-Windows OS and an undisposed
     * project.
     */
    private fun updateUserConfigWatcher(snapshot: ClangdHostSnapshot) {
        val osName = effectiveOsName()
        val activeUserConfig = snapshot.configYaml?.takeIf {
            it.isNotBlank() && !isWindows(osName) && !project.isDisposed
        }?.let { effectiveUserConfigFile(osName) }
        if (activeUserConfig == null) disableUserConfigWatcher() else enableUserConfigWatcher(activeUserConfig)
    }

    private fun enableUserConfigWatcher(userConfigFile: Path) {
        // Resolved before taking the lock because it touches the filesystem.
        val targetPaths = resolveUserConfigTargetPaths(userConfigFile)
        registerUserConfigWatchRoot(userConfigFile)
        var disabledConcurrently = false
        synchronized(lock) {
            val currentSnapshot = cachedHostSnapshot
            // Re-checked under lock: a snapshot without YAML may have been cached meanwhile. A
            // null cached snapshot does not disable watching.
            if (project.isDisposed || (currentSnapshot != null && currentSnapshot.configYaml.isNullOrBlank())) {
                userConfigTargetPaths = emptySet()
                userConfigWatchJob?.cancel(); userConfigWatchJob = null
                // Recorded so the watch root is cleared outside the lock.
                disabledConcurrently = true
            } else {
                userConfigTargetPaths = targetPaths
                val activeJob = userConfigWatchJob
                // Only one poll loop runs; an active one is kept and reads current state on every
                // pass.
                if (activeJob == null || !activeJob.isActive) {
                    userConfigWatchJob = scope.launch(Dispatchers.IO) {
                        while (isActive && !project.isDisposed) {
                            // Waits first, so the baseline stamp recorded by the caller is not
                            // compared at once.
                            delay(userConfigPollIntervalMs)
                            // The loop ends for good once the snapshot is gone, the YAML is blank
                            // or the OS is Windows; a later enable starts a new loop.
                            val snapshot = cachedHostSnapshot() ?: return@launch
                            if (snapshot.configYaml.isNullOrBlank() || isWindows(effectiveOsName())) return@launch
                            val nextStamp = statStamp(effectiveUserConfigFile(effectiveOsName()))
                            // Any difference in existence, modification time or size triggers a
                            // sync, such as a size going from 120 to 130; the sync stores the new
                            // stamp, so the next pass sees no change.
                            if (nextStamp != lastUserConfigStamp) syncMaterializedHostConfig(snapshot.configYaml)
                        }
                    }
                }
            }
        }
        if (disabledConcurrently) clearUserConfigWatchRequest()
    }

    private fun registerUserConfigWatchRoot(userConfigFile: Path) {
        val requestRoot = userConfigRootWatcher
        // No root is registered in unit-test mode unless a custom watcher was installed.
        if (requestRoot === DEFAULT_USER_CONFIG_ROOT_WATCHER && application.isUnitTestMode) {
            clearUserConfigWatchRequest(); return
        }
        val parent = userConfigFile.toAbsolutePath().normalize().parent
        // The watch root must be an existing directory; otherwise any earlier watch is cleared.
        if (parent == null || !Files.isDirectory(parent)) {
            clearUserConfigWatchRequest(); return
        }
        val dirPath = parent.toString().replace('\\', '/')
        // Returns -1 when watching should stop, Long.MIN_VALUE when the same directory is already
        // watched, or a fresh generation.
        val generation = synchronized(lock) {
            val snapshot = cachedHostSnapshot
            when {
                project.isDisposed -> return@synchronized -1L
                snapshot != null && snapshot.configYaml.isNullOrBlank() -> return@synchronized -1L
                watchedUserConfigDir == dirPath && userConfigWatchHandle != null -> return@synchronized Long.MIN_VALUE
            }
            ++userConfigWatchGeneration
        }
        when (generation) {
            -1L -> { clearUserConfigWatchRequest(); return }
            Long.MIN_VALUE -> return
        }
        // Called outside the lock; it may return null when no watch could be set.
        val newHandle = requestRoot.addRootToWatch(dirPath)
        val staleHandle = synchronized(lock) {
            val snapshot = cachedHostSnapshot
            // If a clear or another registration moved the generation on, or the project was
            // disposed, the new handle is treated as stale and removed.
            if (userConfigWatchGeneration != generation || project.isDisposed) return@synchronized newHandle
            if (snapshot != null && snapshot.configYaml.isNullOrBlank()) return@synchronized newHandle
            val old = userConfigWatchHandle
            userConfigWatchHandle = newHandle
            // Left null when no handle was obtained, so the next call tries again.
            watchedUserConfigDir = newHandle?.let { dirPath }
            // The handle being replaced is returned so it is removed outside the lock.
            old
        }
        staleHandle?.remove()
    }

    private fun clearUserConfigWatchRequest() {
        val handle = synchronized(lock) {
            // Bumping the generation makes any registration still waiting on addRootToWatch
            // discard its handle.
            ++userConfigWatchGeneration
            userConfigWatchHandle.also { userConfigWatchHandle = null; watchedUserConfigDir = null }
        }
        handle?.remove()
    }

    private class ActiveHostConfig(val configYaml: String, val userConfig: Path?)

    /**
     * Cheap checks come first; a refresh is launched only when some event touches a watched path.
     */
    internal fun onUserConfigVfsEvents(events: List<VFileEvent>) {
        if (events.isEmpty() || project.isDisposed) return
        val targets = userConfigTargetPaths
        /**
         * Empty targets mean the watcher is disabled.
         */
        if (targets.isEmpty()) return
        val snapshot = cachedHostSnapshot() ?: return
        if (snapshot.configYaml.isNullOrBlank() || isWindows(effectiveOsName())) return
        if (!events.any { touchesUserConfigFile(it, targets) }) return
        synchronized(lock) {
            // A newer matching batch cancels a refresh that has not finished.
            userConfigRefreshJob?.cancel()
            userConfigRefreshJob = scope.launch(Dispatchers.IO) {
                if (project.isDisposed) return@launch
                // Reads the cached YAML when the job runs, not when the events arrived.
                syncMaterializedHostConfig(cachedHostSnapshot()?.configYaml)
            }
        }
    }

    // ---- Test seams ---------------------------------------------------

    @TestOnly
    fun startSessionForTests(): ClangdSessionForTests {
        val sink = ClangdSessionForTests.RecordingSink()
        // Starts with the "**" query-driver list and a recording sink, then marks the session
        // ready at once.
        val session = startSession(listOf("**"), sink)
        sessionReady(session)
        return ClangdSessionForTests(session, sink)
    }

    /**
     * Collects keys of files open in editors inside a read action; disposal is checked again
     * inside because it may change while waiting for read access.
     */
    internal fun openFileKeys(): Set<CxxFileKey> {
        if (project.isDisposed) return emptySet()
        return application.runReadAction<Set<CxxFileKey>> {
            if (project.isDisposed) return@runReadAction emptySet()
            FileEditorManager.getInstance(project).openFiles.mapTo(HashSet()) { CxxFileKey.of(it) }
        }
    }

    /**
     * Told the file key whenever a gate opens or missing inputs change.
     */
    fun interface FileStateListener {
        fun onFileStateChanged(key: CxxFileKey)
    }

    fun interface UserConfigWatchHandle { fun remove() }

    /**
     * A null handle means no watch was registered.
     */
    fun interface UserConfigRootWatcher { fun addRootToWatch(dirPath: String): UserConfigWatchHandle? }

    /**
     * revision orders this command against later commands and closes of the same key.
     */
    private data class DesiredCommand(
        val entry: ClangdCompileCommandEntry,
        val isExact: Boolean,
        val revision: Long,
    )

    /**
     * Equality over all three fields is what the poll compares.
     */
    private data class FileStamp(
        val exists: Boolean,
        val lastModifiedTime: FileTime?,
        val size: Long,
    ) {
        /**
         * Baseline for absent, unreadable or non-regular files and before any stat.
         */
        companion object { val MISSING = FileStamp(false, null, 0L) }
    }

    companion object {
        /**
         * Handed to each new session as its fail-open timeout.
         */
        const val DEFAULT_FAIL_OPEN_TIMEOUT_MS = 5_000L
        /**
         * Gap between user-config stamp checks.
         */
        const val DEFAULT_USER_CONFIG_POLL_INTERVAL_MS = 2_000L

        /**
         * Registers a non-recursive LocalFileSystem watch on the directory; the handle removes
         * that watch request.
         */
        private val DEFAULT_USER_CONFIG_ROOT_WATCHER = UserConfigRootWatcher { dirPath ->
            LocalFileSystem.getInstance()?.addRootToWatch(dirPath, false)?.let { request ->
                UserConfigWatchHandle { LocalFileSystem.getInstance()?.removeWatchedRoot(request) }
            }
        }

        internal val userConfigRealPathCountForTests = AtomicInteger(0)
        internal val userConfigRealPathInWriteActionCountForTests = AtomicInteger(0)

        /**
         * Counts each real-path resolution, and separately those made while write access is
         * allowed.
         */
        private fun recordUserConfigRealPathCallForTests() {
            userConfigRealPathCountForTests.incrementAndGet()
            if (application.isWriteAccessAllowed) {
                userConfigRealPathInWriteActionCountForTests.incrementAndGet()
            }
        }

        /**
         * Compares all snapshot fields except the YAML text, plus whether YAML is present at all.
         * YAML "a" to "b" needs no restart, null to "x" does, and any clangdMajor change does.
         */
        internal fun requiresRestart(previous: ClangdHostSnapshot, next: ClangdHostSnapshot): Boolean =
            previous.copy(configYaml = next.configYaml) != next ||
                previous.configYaml.isNullOrBlank() != next.configYaml.isNullOrBlank()

        /**
         * Collects up to three slash-separated forms: the normalized absolute path, its real path
         * when the file exists, and the real path of the nearest existing ancestor with the
         * missing tail appended. Duplicates collapse in the set.
         */
        internal fun resolveUserConfigTargetPaths(userConfigFile: Path): Set<String> {
            val absolute = userConfigFile.toAbsolutePath().normalize()
            return buildSet {
                add(absolute.toString().replace('\\', '/'))
                recordUserConfigRealPathCallForTests()
                // toRealPath throws when the file is missing, so the failure just omits this form.
                runCatching { absolute.toRealPath().normalize().toString().replace('\\', '/') }
                    .getOrNull()?.let { add(it) }
                // Holds the names below the current ancestor, outermost first.
                val tail = ArrayDeque<String>()
                var name = absolute.fileName
                var parent = absolute.parent
                while (parent != null && name != null) {
                    tail.addFirst(name.toString())
                    recordUserConfigRealPathCallForTests()
                    val directory: Path = parent
                    // Nearest existing directory wins; for .../clangd/config.yaml with clangd
                    // present, tail is [config.yaml] and the alias is
                    // realpath(clangd)/config.yaml.
                    val ancestor = runCatching { directory.toRealPath().normalize() }.getOrNull()
                    if (ancestor != null) {
                        var alias: Path = ancestor
                        tail.forEach { alias = alias.resolve(it) }
                        add(alias.normalize().toString().replace('\\', '/'))
                        // Stops at the first resolvable ancestor; if none resolves, no alias is
                        // added.
                        break
                    }
                    name = directory.fileName
                    parent = directory.parent
                }
            }
        }

        /**
         * Resolves target paths on every call, touching the filesystem each time.
         */
        internal fun touchesUserConfigFile(event: VFileEvent, userConfigFile: Path): Boolean =
            touchesUserConfigFile(event, resolveUserConfigTargetPaths(userConfigFile))

        /**
         * Content changes count only on an exact path; renames and moves count on the old or new
         * path, copies on the destination, and every other event on the path. The last three also
         * count when the path is an ancestor, so deleting /a/b matches target /a/b/config.yaml.
         */
        internal fun touchesUserConfigFile(event: VFileEvent, targetPaths: Set<String>): Boolean {
            if (targetPaths.isEmpty()) return false
            return when (event) {
                is VFileContentChangeEvent -> matchesExact(targetPaths, event.path)
                is VFilePropertyChangeEvent -> event.propertyName == VirtualFile.PROP_NAME &&
                    (matchesExactOrAncestor(targetPaths, event.oldPath) ||
                        matchesExactOrAncestor(targetPaths, event.newPath))
                is VFileMoveEvent -> matchesExactOrAncestor(targetPaths, event.oldPath) ||
                    matchesExactOrAncestor(targetPaths, event.newPath)
                is VFileCopyEvent -> matchesExactOrAncestor(
                    targetPaths,
                    "${event.newParent.path}/${event.newChildName}",
                )
                else -> matchesExactOrAncestor(targetPaths, event.path)
            }
        }

        private fun matchesExact(targetPaths: Set<String>, rawPath: String): Boolean {
            // Trailing slashes are dropped so a directory path compares equal to its target form.
            val normalized = rawPath.replace('\\', '/').trimEnd('/')
            return normalized in targetPaths
        }

        /**
         * Directories and other non-regular files count as missing, as does any IOException.
         */
        private fun statStamp(path: Path?): FileStamp {
            if (path == null) return FileStamp.MISSING
            return try {
                val attributes = Files.readAttributes(path, BasicFileAttributes::class.java)
                if (!attributes.isRegularFile) FileStamp.MISSING
                else FileStamp(true, attributes.lastModifiedTime(), attributes.size())
            } catch (_: IOException) {
                FileStamp.MISSING
            }
        }

        private fun matchesExactOrAncestor(targetPaths: Set<String>, rawPath: String): Boolean {
            val normalized = rawPath.replace('\\', '/').trimEnd('/')
            // "/" trims to an empty string, which would otherwise prefix-match every absolute
            // target.
            if (normalized.isEmpty()) return false
            return targetPaths.any { it == normalized || it.startsWith("$normalized/") }
        }

        /**
         * Keeps the command's working directory and asks CompDbSynthesizer for the effective
         * command line.
         */
        private fun NativeCompileCommand.toEntry(
            resourceDir: String?,
            clangdMajor: Int?,
        ) = ClangdCompileCommandEntry(
            workingDirectory = workingDirectory.path,
            compilationCommand = CompDbSynthesizer.buildEffectiveCommand(this, resourceDir, clangdMajor),
        )

        /**
         * One instance per project, from the project service container.
         */
        fun getInstance(project: Project): ClangdSessionManager = project.service()
    }
}
