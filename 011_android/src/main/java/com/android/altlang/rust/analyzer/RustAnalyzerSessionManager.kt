/*
 * Keeps a per-project cached view of the rust-analyzer host state and brings the running LSP
 * clients in line with it. Three entry points start background jobs on the injected scope.
 * resolveForOpenFileAsync resolves with warnings, hostChanged discards the cache and resolves
 * again, and crateGraphChanged applies a freshly parsed linked project. All mutable state is
 * guarded by lock: resolveGeneration invalidates results of older jobs, and the stateEpoch counter
 * orders each capture against crate-graph changes so that stale captures are resolved again. A
 * result is accepted under the lock first; reconcileClients then runs off-lock to load VFS roots,
 * stop or restart clients, or notify root changes.
 */
package com.android.altlang.rust.analyzer

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.lsp.api.LspClientManager
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.platform.lsp.impl.LspClientManagerImpl
import com.intellij.util.getApplication
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly

/**
 * One instance per project. Every background job in this class is launched in scope.
 */
@Service(Service.Level.PROJECT)
class RustAnalyzerSessionManager(
    private val project: Project,
    private val scope: CoroutineScope,
) {
    private val lock = Any()
    /**
     * Bumped by startHostChangedLocked, by crate-graph updates that add roots, and by
     * resetForTests. A job compares its captured value before caching or reconciling and drops its
     * result on mismatch.
     */
    private var resolveGeneration = 0L
    /**
     * Monotonic counter; each host or stamp capture takes a fresh value. For example, a resolve
     * captures 5, then crateGraphChanged sets latestCrateGraphEpoch to 6, so 6 > 5 marks that
     * resolve as stale and it runs again.
     */
    private var stateEpoch = 0L
    /**
     * Epoch taken synchronously by the most recent crateGraphChanged call; resolve loops compare
     * it against their own capture epoch.
     */
    private var latestCrateGraphEpoch = 0L
    /**
     * Per normalized linked-project path, the newest capture epoch already applied. A parse
     * captured at a lower epoch is ignored by applyParsedCrateGraphUpdate.
     */
    private val lastStampEpochByPath = HashMap<Path, Long>()
    /**
     * At most one open-file and one host-changed job are tracked; each clears its own slot when it
     * finishes, and only if the slot still holds it.
     */
    private var openResolveJob: Job? = null
    private var hostChangedJob: Job? = null
    /**
     * Set when an open-file resolve was requested while a host-changed job ran, so that job
     * resolves with warnings on the caller's behalf.
     */
    private var openFileRequestedDuringHostChange = false
    /**
     * Null means cold: no resolve has been accepted since the last host change or reset. Pending
     * and UnmanagedOrUnavailable count as warm.
     */
    @Volatile
    private var cachedResolution: CachedHostResolution? = null
    /**
     * Snapshot the LSP clients were last reconciled against; it serves as previousBaseline when
     * diffing launch parameters and linked projects.
     */
    @Volatile
    private var lastReconciledSnapshot: RustAnalyzerSnapshot? = null
    /**
     * Called for each linked project whose stamp changed; replaceable for tests and restored by
     * resetForTests.
     */
    @Volatile
    internal var vfsRefresher: (Path) -> Unit = ::refreshLinkedProjectInVfs

    /** Background resolve jobs started by this manager; reset by [resetForTests]. */
    @get:TestOnly
    val backgroundResolveCountForTests = AtomicInteger()

    /**
     * Counts calls to stopAndRestartClientsIfNeeded made from reconcileClients.
     */
    @get:TestOnly
    val restartCountForTests = AtomicInteger()

    /**
     * Counts stopClients calls made when the host became unmanaged or unavailable while clients
     * ran.
     */
    @get:TestOnly
    val stopCountForTests = AtomicInteger()

    /**
     * Counts every vfsRefresher call, both from crateGraphChanged and from reconcileClients.
     */
    @get:TestOnly
    val vfsRefreshCountForTests = AtomicInteger()

    /**
     * Invoked after a parsed crate graph has been applied, before crateGraphChanged joins any
     * follow-up job.
     */
    @Volatile
    @get:TestOnly
    @set:TestOnly
    internal var postParseCrateGraphHookForTests: (() -> Unit)? = null

    @get:TestOnly
    internal val lastReconciledSnapshotForTests: RustAnalyzerSnapshot?
        get() = lastReconciledSnapshot

    /**
     * Never triggers a resolve. It returns a snapshot only when the cache is Ready and that
     * snapshot covers the file; a cold, pending or unavailable cache yields null.
     */
    internal fun cachedSnapshotForFile(file: VirtualFile): RustAnalyzerSnapshot? {
        val resolution = cachedResolution ?: return null
        return when (resolution) {
            CachedHostResolution.Pending,
            CachedHostResolution.UnmanagedOrUnavailable -> null
            is CachedHostResolution.Ready ->
                resolution.snapshot.takeIf { it.coversVirtualFile(file) }
        }
    }

    /**
     * True only while cachedResolution is null; a cached Pending or UnmanagedOrUnavailable counts
     * as warm.
     */
    internal fun isCacheCold(): Boolean = cachedResolution == null

    /**
     * Returns an existing job instead of starting a second one: the active host-changed job
     * (flagging it to emit warnings) or the active open-file job. Otherwise it launches a loop
     * that resolves with warnings, caches and reconciles, then resolves again while crate-graph
     * changes keep arriving after its capture.
     */
    internal fun resolveForOpenFileAsync(): Job {
        synchronized(lock) {
            // Never overlap with an active host-changed resolve; flag the open request for it instead.
            val pendingHost = hostChangedJob?.takeIf { it.isActive }
            if (pendingHost != null) {
                openFileRequestedDuringHostChange = true
                return pendingHost
            }
            val active = openResolveJob?.takeIf { it.isActive }
            if (active != null) return active
            // Captured under the lock; any later generation bump makes this job discard its
            // result.
            val generation = resolveGeneration
            val job = scope.launch(Dispatchers.IO) {
                // Lets the job clear openResolveJob only if that slot still holds this job.
                val currentJob = coroutineContext[Job]
                try {
                    backgroundResolveCountForTests.incrementAndGet()
                    var reevaluate = false
                    var stateCaptureEpoch = 0L
                    while (true) {
                        // After a reconcile, the loop repeats only if a crate-graph change was
                        // recorded after the last capture.
                        if (reevaluate) {
                            val reevaluateAfterReconcile = synchronized(lock) {
                                if (resolveGeneration == generation && !project.isDisposed &&
                                    latestCrateGraphEpoch > stateCaptureEpoch
                                ) {
                                    true
                                } else {
                                    // Clearing the slot in the same locked step as deciding to
                                    // stop means a request arriving afterwards launches a fresh
                                    // job rather than being handed one that is exiting.
                                    if (openResolveJob == currentJob) openResolveJob = null
                                    false
                                }
                            }
                            if (!reevaluateAfterReconcile) break
                            reevaluate = false
                            continue
                        }
                        if (project.isDisposed) break
                        // Taken before resolving, so any crateGraphChanged during the resolve
                        // records a larger latestCrateGraphEpoch and forces another pass.
                        stateCaptureEpoch = synchronized(lock) {
                            stateEpoch += 1
                            stateEpoch
                        }
                        // Open-file resolves always ask the host to emit warnings.
                        val resolution = resolveHostState(emitWarnings = true)
                        var accepted = false
                        var previousBaseline: RustAnalyzerSnapshot? = null
                        // The result is null when the job is superseded or the project is disposed
                        // (the loop stops), true when the crate graph changed since capture
                        // (resolve again), and false when the result was accepted and cached.
                        val shouldReevaluate = synchronized(lock) {
                            if (resolveGeneration != generation || project.isDisposed) return@synchronized null
                            if (latestCrateGraphEpoch > stateCaptureEpoch) return@synchronized true
                            accepted = true
                            previousBaseline = lastReconciledSnapshot
                            if (resolution is CachedHostResolution.Ready) {
                                // Marks these linked projects as known at this epoch, so
                                // crate-graph parses captured earlier are ignored.
                                recordSnapshotStampEpochsLocked(resolution.snapshot, stateCaptureEpoch)
                            }
                            // Unlike the host-changed path, every result is cached here, since
                            // warnings were emitted.
                            cachedResolution = resolution
                            false
                        } ?: break
                        if (shouldReevaluate) continue
                        if (!accepted || project.isDisposed) break
                        // Runs off-lock; it may suspend and call into the LSP client manager.
                        reconcileClients(generation, previousBaseline, resolution)
                        reevaluate = true
                    }
                } finally {
                    synchronized(lock) {
                        if (openResolveJob == currentJob) openResolveJob = null
                    }
                }
            }
            openResolveJob = job
            return job
        }
    }

    /** Cancels in-flight resolves and starts a fresh host-changed resolve. */
    fun hostChanged(): Job {
        synchronized(lock) {
            return startHostChangedLocked()
        }
    }

    /**
     * Requires lock to be held; hostChanged and applyParsedCrateGraphUpdate both call it inside
     * synchronized(lock). If an open-file job is active it is cancelled below, so the flag carries
     * its request into the new job and that job emits warnings in its place.
     */
    private fun startHostChangedLocked(): Job {
        // Keep a pending open-file request alive across the restarted resolve.
        val preserveOpenRequest =
            (hostChangedJob?.isActive == true && openFileRequestedDuringHostChange) ||
                openResolveJob?.isActive == true
        // Makes isCacheCold true and cachedSnapshotForFile null until the new job accepts a
        // result.
        cachedResolution = null
        openFileRequestedDuringHostChange = preserveOpenRequest
        // Cancel in-flight resolves; the generation bump below invalidates their results.
        openResolveJob?.cancel()
        hostChangedJob?.cancel()
        // Even if a cancelled job reaches its locked accept step before cancellation lands, its
        // generation no longer matches and it stops.
        resolveGeneration += 1
        val generation = resolveGeneration
        val job = scope.launch(Dispatchers.IO) {
            val currentJob = coroutineContext[Job]
            try {
                backgroundResolveCountForTests.incrementAndGet()
                if (project.isDisposed) return@launch
                // Emit warnings only when a Rust file is open or an open-file resolve was queued.
                val hasOpenRust = hasOpenRustFile()
                var emitForOpen = hasOpenRust ||
                    synchronized(lock) {
                        val requested = openFileRequestedDuringHostChange
                        if (requested) openFileRequestedDuringHostChange = false
                        requested
                    }
                // Taken before the first resolve, so crate-graph changes during that resolve are
                // detected in the loop.
                var stateCaptureEpoch = synchronized(lock) {
                    stateEpoch += 1
                    stateEpoch
                }
                // The first resolve happens before the loop, so each pass starts at the accept
                // step.
                var nextResolution = resolveHostState(emitForOpen)
                // Commit linked-root VFS epoch progress only after host resolution and settle re-checks pass.
                var reevaluate = false
                while (true) {
                    if (reevaluate) {
                        // After reconciling, resolve again only if an open request or crate-graph change arrived meanwhile.
                        val reevaluateAfterReconcile = synchronized(lock) {
                            // A late open request matters only if the last result was not Ready
                            // and was resolved without warnings.
                            val openRequestedAfter =
                                nextResolution !is CachedHostResolution.Ready &&
                                    !emitForOpen &&
                                    openFileRequestedDuringHostChange
                            val crateGraphAdvancedAfter =
                                latestCrateGraphEpoch > stateCaptureEpoch
                            if (resolveGeneration == generation &&
                                !project.isDisposed &&
                                (openRequestedAfter || crateGraphAdvancedAfter)
                            ) {
                                // The flag is consumed even when only the crate graph advanced, so
                                // the next resolve emits warnings.
                                if (openFileRequestedDuringHostChange) {
                                    emitForOpen = true
                                    openFileRequestedDuringHostChange = false
                                }
                                // Fresh epoch for the resolve that follows.
                                stateEpoch += 1
                                stateCaptureEpoch = stateEpoch
                                true
                            } else {
                                // Only the registered job clears the slot and flag; a newer
                                // hostChanged may already have replaced it.
                                if (hostChangedJob == currentJob) {
                                    openFileRequestedDuringHostChange = false
                                    hostChangedJob = null
                                }
                                false
                            }
                        }
                        if (!reevaluateAfterReconcile) break
                        nextResolution = resolveHostState(emitForOpen)
                        reevaluate = false
                        continue
                    }
                    // Atomically accept the resolution, or pick up a newer open request / crate-graph change and resolve again.
                    var accepted = false
                    var previousBaseline: RustAnalyzerSnapshot? = null
                    // The block yields null when superseded or disposed, true to resolve again
                    // (upgrading to warnings if an open request arrived), and false when the
                    // result was accepted.
                    val shouldReevaluate = synchronized(lock) {
                        if (resolveGeneration != generation || project.isDisposed) return@synchronized null
                        val openRequestedNow = openFileRequestedDuringHostChange
                        val needOpenWarnings =
                            nextResolution !is CachedHostResolution.Ready &&
                                !emitForOpen &&
                                openRequestedNow
                        val crateGraphAdvanced = latestCrateGraphEpoch > stateCaptureEpoch
                        if (!needOpenWarnings && !crateGraphAdvanced) {
                            openFileRequestedDuringHostChange = false
                            accepted = true
                            previousBaseline = lastReconciledSnapshot
                            val resolved = nextResolution
                            if (resolved is CachedHostResolution.Ready) {
                                recordSnapshotStampEpochsLocked(resolved.snapshot, stateCaptureEpoch)
                            }
                            // A non-Ready result resolved without warnings is not cached, so the
                            // cache cleared by startHostChangedLocked stays cold.
                            if (resolved is CachedHostResolution.Ready || emitForOpen) {
                                cachedResolution = resolved
                            }
                            return@synchronized false
                        }
                        if (openRequestedNow) {
                            emitForOpen = true
                            openFileRequestedDuringHostChange = false
                        }
                        stateEpoch += 1
                        stateCaptureEpoch = stateEpoch
                        true
                    } ?: break
                    if (shouldReevaluate) {
                        nextResolution = resolveHostState(emitForOpen)
                        continue
                    }
                    if (!accepted || project.isDisposed) break
                    // Reconciliation happens even for uncached silent results, so clients still
                    // stop when the host is unavailable.
                    reconcileClients(
                        generation = generation,
                        previousBaseline = previousBaseline,
                        nextResolution = nextResolution,
                    )
                    reevaluate = true
                }
            } finally {
                synchronized(lock) {
                    if (hostChangedJob == currentJob) {
                        openFileRequestedDuringHostChange = false
                        hostChangedJob = null
                    }
                }
            }
        }
        hostChangedJob = job
        return job
    }

    /**
     * No host for the project maps to UnmanagedOrUnavailable. Other exceptions are logged and
     * mapped the same way, while cancellation is rethrown so job cancellation propagates.
     */
    private fun resolveHostState(emitWarnings: Boolean): CachedHostResolution {
        val host = RustAnalyzerHost.forProject(project) ?: return CachedHostResolution.UnmanagedOrUnavailable
        val state = try {
            host.state(project, emitWarnings)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RustAnalyzerSessionManager::class.java).warn("Failed to resolve rust-analyzer host state", e)
            return CachedHostResolution.UnmanagedOrUnavailable
        }
        return when (state) {
            RustAnalyzerHostState.Pending -> CachedHostResolution.Pending
            RustAnalyzerHostState.Unavailable -> CachedHostResolution.UnmanagedOrUnavailable
            is RustAnalyzerHostState.Ready -> CachedHostResolution.Ready(RustAnalyzerSnapshot.fromReady(state))
        }
    }

    /**
     * Records the change epoch synchronously, then on IO refreshes VFS, captures a new stamp at a
     * later epoch, and discovers external roots off-lock. It then applies the result under the
     * lock and acts on the returned action. The returned Job completes only after any reconcile or
     * awaited follow-up job finishes.
     */
    fun crateGraphChanged(linkedProject: Path): Job {
        synchronized(lock) {
            // Done before launching, so resolve loops that captured earlier epochs see the change
            // even if this coroutine has not started yet.
            stateEpoch += 1
            latestCrateGraphEpoch = stateEpoch
        }
        return scope.launch(Dispatchers.IO) {
            if (project.isDisposed) return@launch
            // Normalized to match the keys of linkedProjects and lastStampEpochByPath.
            val normalized = linkedProject.toAbsolutePath().normalize()
            vfsRefreshCountForTests.incrementAndGet()
            vfsRefresher(normalized)
            // This epoch is later than latestCrateGraphEpoch set above, so the stamp counts as
            // newer than the change it reports.
            val captureEpoch = synchronized(lock) {
                stateEpoch += 1
                stateEpoch
            }
            val updatedStamp = LinkedProjectStamp.capture(normalized)
            // Only linked projects tracked by the baseline or the cached snapshot are handled; their workspace root
            // anchors the external-root discovery below.
            val workspaceRoot = synchronized(lock) {
                if (project.isDisposed) return@synchronized null
                val baseline = lastReconciledSnapshot
                val cachedReady = (cachedResolution as? CachedHostResolution.Ready)?.snapshot
                when {
                    // Baseline may change while discovery runs off-lock;
                    // applyParsedCrateGraphUpdate revalidates against the fresh baseline or cachedResolution.
                    baseline != null && normalized in baseline.linkedProjects -> baseline.workspaceRoot
                    cachedReady != null && normalized in cachedReady.linkedProjects -> cachedReady.workspaceRoot
                    else -> null
                }
            } ?: return@launch
            // Filesystem work stays outside the lock.
            val discoveredRoots = RustAnalyzerSnapshot.discoverLinkedProjectExternalRoots(
                updatedStamp,
                workspaceRoot,
            )
            val action = applyParsedCrateGraphUpdate(
                normalized = normalized,
                captureEpoch = captureEpoch,
                updatedStamp = updatedStamp,
                discoveredRoots = discoveredRoots,
            )
            when (action) {
                PostParseCrateGraphAction.None -> {
                    postParseCrateGraphHookForTests?.invoke()
                }
                is PostParseCrateGraphAction.ReconcileReady -> {
                    // A non-null result is the job that superseded this reconcile; joining it
                    // makes the returned Job wait for the real reconcile.
                    val supersededBy = reconcileClients(
                        generation = action.generation,
                        previousBaseline = action.previousBaseline,
                        nextResolution = action.nextResolution,
                    )
                    postParseCrateGraphHookForTests?.invoke()
                    supersededBy?.join()
                }
                is PostParseCrateGraphAction.AwaitJob -> {
                    postParseCrateGraphHookForTests?.invoke()
                    action.job.join()
                }
            }
        }
    }

    /**
     * Bumping generation and epoch makes any still-running job fail its checks and exit without
     * writing state.
     */
    @TestOnly
    fun resetForTests() {
        synchronized(lock) {
            resolveGeneration += 1
            stateEpoch += 1
            latestCrateGraphEpoch = 0L
            lastStampEpochByPath.clear()
            openResolveJob?.cancel()
            openResolveJob = null
            hostChangedJob?.cancel()
            hostChangedJob = null
            openFileRequestedDuringHostChange = false
            cachedResolution = null
            lastReconciledSnapshot = null
        }
        RustAnalyzerSnapshot.linkedProjectParseHookForTests = null
        RustAnalyzerSnapshot.directoryProbeCountForTests.set(0)
        postParseCrateGraphHookForTests = null
        vfsRefresher = ::refreshLinkedProjectInVfs
        backgroundResolveCountForTests.set(0)
        restartCountForTests.set(0)
        stopCountForTests.set(0)
        vfsRefreshCountForTests.set(0)
    }

    /**
     * Returns null once the resolution is handled, or the active job that supersedes it when the
     * generation moved on (null if none is active). The baseline update happens under the lock;
     * VFS loading and client actions happen off-lock.
     */
    private suspend fun reconcileClients(
        generation: Long,
        previousBaseline: RustAnalyzerSnapshot?,
        nextResolution: CachedHostResolution,
    ): Job? {
        val nextReady = (nextResolution as? CachedHostResolution.Ready)?.snapshot
        var accepted = false
        val supersededBy = synchronized(lock) {
            if (resolveGeneration != generation) {
                // Superseded: hand back the active job that will reconcile instead.
                hostChangedJob?.takeIf { it.isActive } ?: openResolveJob?.takeIf { it.isActive }
            } else {
                accepted = true
                when (nextResolution) {
                    // Keep the last reconciled snapshot while pending; drop it when the host is unavailable.
                    CachedHostResolution.Pending -> Unit
                    // With the baseline dropped, the next Ready result is diffed against null,
                    // which forces a client restart.
                    CachedHostResolution.UnmanagedOrUnavailable -> lastReconciledSnapshot = null
                    is CachedHostResolution.Ready -> lastReconciledSnapshot = nextResolution.snapshot
                }
                null
            }
        }
        if (!accepted) return supersededBy
        // Load newly tracked linked projects into VFS before LSP root notify / restart.
        val newlyTrackedLinkedProjects = nextReady
            ?.let { ready ->
                val previousLinked = previousBaseline?.linkedProjects?.toSet().orEmpty()
                ready.linkedProjects.filter { it !in previousLinked }
            }
            .orEmpty()
        if (newlyTrackedLinkedProjects.isNotEmpty()) {
            loadLinkedProjectsInVfs(newlyTrackedLinkedProjects)
        }
        // Without the provider extension there are no clients to manage.
        if (!isProviderRegistered()) return null
        // The default project gets no client manager; lookup failures other than cancellation mean
        // nothing is done.
        val clientManager = runIgnoringNonCancellation(null) {
            if (project.isDefault) null else LspClientManager.getInstance(project)
        } ?: return null
        val runningClients = clientManager.getClients(IntellijRustAnalyzerLanguageServerProvider::class.java)
        if (runningClients.isNotEmpty()) {
            when (nextResolution) {
                // Pending keeps the last reconciled launch snapshot alive across a transient rescan.
                CachedHostResolution.Pending -> Unit
                CachedHostResolution.UnmanagedOrUnavailable -> {
                    stopCountForTests.incrementAndGet()
                    clientManager.stopClients(IntellijRustAnalyzerLanguageServerProvider::class.java)
                }
                is CachedHostResolution.Ready -> {
                    val next = nextResolution.snapshot
                    // Same launch parameters: only refresh VFS for linked projects whose stamps changed.
                    if (previousBaseline != null && previousBaseline.hasSameLaunchParameters(next)) {
                        if (previousBaseline.linkedProjectStamps != next.linkedProjectStamps) {
                            // For example, stamps for a and b where only b's differs refresh just
                            // b; stamps for new paths have no previous entry and are refreshed
                            // too.
                            val prevByPath = previousBaseline.linkedProjectStamps.associateBy { it.path }
                            for (stamp in next.linkedProjectStamps) {
                                if (prevByPath[stamp.path] != stamp) {
                                    vfsRefreshCountForTests.incrementAndGet()
                                    vfsRefresher(stamp.path)
                                }
                            }
                        }
                    } else {
                        restartCountForTests.incrementAndGet()
                        // Launch parameters changed: restart the running clients.
                        clientManager.stopAndRestartClientsIfNeeded(IntellijRustAnalyzerLanguageServerProvider::class.java)
                    }
                }
            }
            return null
        }
        // No running clients: notify the LSP client manager of root changes (best-effort).
        if (nextReady != null) notifyLspRootsChanged()
        return null
    }

    /**
     * Returns false when no application is available. Open files are read inside a read action,
     * and a disposed project yields none.
     */
    private fun hasOpenRustFile(): Boolean {
        val app = runCatching { getApplication() }.getOrNull() ?: return false
        return hasOpenRustFileFrom(
            readOpenFiles = {
                app.runReadAction<Array<VirtualFile>> {
                    if (project.isDisposed) {
                        emptyArray()
                    } else {
                        FileEditorManager.getInstance(project)?.openFiles ?: emptyArray()
                    }
                }
            },
        )
    }

    /**
     * Returns whether any file from [readOpenFiles] is a rust-analyzer file; failures other than
     * cancellation count as no open files.
     */
    internal fun hasOpenRustFileFrom(readOpenFiles: () -> Array<VirtualFile>): Boolean {
        val files = runIgnoringNonCancellation(emptyArray()) { readOpenFiles() }
        return files.any { isRustAnalyzerFile(it) }
    }

    /**
     * Skipped for disposed or default projects, or when the provider is not registered.
     */
    private suspend fun notifyLspRootsChanged() {
        if (project.isDisposed || project.isDefault || !isProviderRegistered()) return
        try {
            LspClientManagerImpl.getInstanceImpl(project).onProjectRootsChanged()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // LspClientManagerImpl is internal API; failures here are only logged.
            Logger.getInstance(RustAnalyzerSessionManager::class.java)
                .debug("Could not notify LSP client manager after rust-analyzer snapshot update", e)
        }
    }

    /**
     * Requires both the extension point and this provider's extension to be present.
     */
    private fun isProviderRegistered(): Boolean {
        val app = runCatching { getApplication() }.getOrNull() ?: return false
        if (!app.extensionArea.hasExtensionPoint(LspIntegrationProvider.EP_NAME)) return false
        return LspIntegrationProvider.EP_NAME.findExtension(
            IntellijRustAnalyzerLanguageServerProvider::class.java,
        ) != null
    }

    /**
     * Result of applying a parse under the lock. None means nothing more to do, AwaitJob means the
     * caller joins a job that will reconcile, and ReconcileReady means the caller reconciles these
     * values off-lock.
     */
    private sealed interface PostParseCrateGraphAction {
        data object None : PostParseCrateGraphAction
        data class AwaitJob(val job: Job) : PostParseCrateGraphAction
        data class ReconcileReady(
            val generation: Long,
            val previousBaseline: RustAnalyzerSnapshot?,
            val nextResolution: CachedHostResolution.Ready,
        ) : PostParseCrateGraphAction
    }

    /**
     * Runs wholly under the lock. It drops stale parses, updates the snapshots in place when only
     * stamps change, and otherwise hands off to a reconcile or to another job. For example, if
     * lastStampEpochByPath holds 12 for the path and captureEpoch is 10, a resolve already
     * recorded a newer view and None is returned.
     */
    private fun applyParsedCrateGraphUpdate(
        normalized: Path,
        captureEpoch: Long,
        updatedStamp: LinkedProjectStamp,
        discoveredRoots: List<Path>,
    ): PostParseCrateGraphAction = synchronized(lock) {
        if (project.isDisposed) return@synchronized PostParseCrateGraphAction.None
        val lastPathEpoch = lastStampEpochByPath[normalized] ?: 0L
        if (captureEpoch < lastPathEpoch) return@synchronized PostParseCrateGraphAction.None
        val baseline = lastReconciledSnapshot
        val currentReady = (cachedResolution as? CachedHostResolution.Ready)?.snapshot
        // The baseline's stamp takes precedence over the cached snapshot's when both track the
        // path.
        val existingStamp = baseline?.linkedProjectStamps?.firstOrNull { it.path == normalized }
            ?: currentReady?.linkedProjectStamps?.firstOrNull { it.path == normalized }
        // Ignore a parse whose known modification time is older than the tracked stamp.
        if (existingStamp != null &&
            updatedStamp.lastModifiedNanos >= 0L &&
            updatedStamp.lastModifiedNanos < existingStamp.lastModifiedNanos
        ) {
            return@synchronized PostParseCrateGraphAction.None
        }
        // Each snapshot is updated only if it tracks this linked project.
        val updatedBaseline = baseline
            ?.takeIf { normalized in it.linkedProjects }
            ?.withUpdatedLinkedProjectRoots(updatedStamp, discoveredRoots)
        val updatedReady = currentReady
            ?.takeIf { normalized in it.linkedProjects }
            ?.withUpdatedLinkedProjectRoots(updatedStamp, discoveredRoots)
        if (updatedBaseline == null && updatedReady == null) {
            return@synchronized PostParseCrateGraphAction.None
        }
        // Only extraRoots decide whether clients must be reconciled; a change to the stamp alone
        // is applied in place.
        val baselineRootsChanged = updatedBaseline != null && updatedBaseline.extraRoots != baseline?.extraRoots
        val readyRootsChanged = updatedReady != null && updatedReady.extraRoots != currentReady?.extraRoots
        val rootsChanged = baselineRootsChanged || readyRootsChanged
        if (!rootsChanged) {
            // Stamp-only update: record the epoch and replace both snapshots without touching
            // clients.
            lastStampEpochByPath[normalized] = captureEpoch
            if (updatedBaseline != null) lastReconciledSnapshot = updatedBaseline
            if (updatedReady != null) cachedResolution = CachedHostResolution.Ready(updatedReady)
            return@synchronized PostParseCrateGraphAction.None
        }
        // An active host-changed job will produce a fresh snapshot, so the caller waits for it and
        // the epoch is not recorded.
        val activeHost = hostChangedJob?.takeIf { it.isActive }
        if (activeHost != null) {
            return@synchronized PostParseCrateGraphAction.AwaitJob(activeHost)
        }
        if (updatedReady != null) {
            lastStampEpochByPath[normalized] = captureEpoch
            // The bump invalidates resolves started under the old generation, which could
            // otherwise overwrite this snapshot carrying the new roots.
            resolveGeneration += 1
            val generation = resolveGeneration
            val nextResolution = CachedHostResolution.Ready(updatedReady)
            cachedResolution = nextResolution
            return@synchronized PostParseCrateGraphAction.ReconcileReady(
                generation = generation,
                previousBaseline = baseline,
                nextResolution = nextResolution,
            )
        }
        // Only the baseline tracks this linked project: await an active open resolve,
        // or schedule a full host rescan instead of updating the baseline directly.
        val activeOpen = openResolveJob?.takeIf { it.isActive }
        // Valid here because the lock is held for this whole function.
        PostParseCrateGraphAction.AwaitJob(activeOpen ?: startHostChangedLocked())
    }

    /**
     * Keeps the maximum per path, so an older capture never lowers a recorded epoch.
     */
    private fun recordSnapshotStampEpochsLocked(snapshot: RustAnalyzerSnapshot, captureEpoch: Long) {
        for (path in snapshot.linkedProjects) {
            val previous = lastStampEpochByPath[path] ?: 0L
            if (captureEpoch > previous) lastStampEpochByPath[path] = captureEpoch
        }
    }

    /**
     * Returns this unchanged if the path is not linked. Otherwise it swaps in the new stamp and
     * merges the discovered roots through collapseExtraRoots; an empty discovery keeps the
     * existing extraRoots list, so no root change is reported.
     */
    private fun RustAnalyzerSnapshot.withUpdatedLinkedProjectRoots(
        updated: LinkedProjectStamp,
        discoveredFromUpdated: List<Path>,
    ): RustAnalyzerSnapshot {
        if (linkedProjects.none { it == updated.path }) return this
        val newStamps = linkedProjectStamps.map { if (it.path == updated.path) updated else it }
        val mergedExtraRoots = if (discoveredFromUpdated.isEmpty()) {
            extraRoots
        } else {
            RustAnalyzerSnapshot.collapseExtraRoots(extraRoots + discoveredFromUpdated)
        }
        return copy(linkedProjectStamps = newStamps, extraRoots = mergedExtraRoots)
    }

    companion object {
        /**
         * Looks up the VirtualFile with a refresh, then runs a synchronous, non-recursive refresh
         * on it, falling back to the path overload when no file is found. It does nothing without
         * an application or VirtualFileManager.
         */
        internal fun refreshLinkedProjectInVfs(path: Path) {
            val app = runCatching { getApplication() }.getOrNull() ?: return
            val vfs = app.getService(VirtualFileManager::class.java) ?: return
            val vf = vfs.refreshAndFindFileByNioPath(path)
            if (vf != null) {
                VfsUtil.markDirtyAndRefresh(false, false, false, vf)
            } else {
                VfsUtil.markDirtyAndRefresh(false, false, false, path)
            }
        }

        /**
         * A failure on one path is ignored, so the remaining paths are still loaded.
         */
        internal fun loadLinkedProjectsInVfs(paths: List<Path>) {
            if (paths.isEmpty()) return
            val app = runCatching { getApplication() }.getOrNull() ?: return
            val vfs = app.getService(VirtualFileManager::class.java) ?: return
            for (path in paths) {
                runIgnoringNonCancellation(null) { vfs.refreshAndFindFileByNioPath(path) }
            }
        }

        fun getInstance(project: Project): RustAnalyzerSessionManager =
            project.service<RustAnalyzerSessionManager>()

        /**
         * Only CancellationException is rethrown; any other Exception yields the fallback, and
         * Errors propagate.
         */
        private inline fun <T> runIgnoringNonCancellation(fallback: T, block: () -> T): T {
            return try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fallback
            }
        }
    }
}
