/*
 * Keeps one session per C/C++ build target and links its Ninja compile index snapshot to clangd
 * and rust-analyzer. configureProject creates, keeps or replaces the session, and ensureIndexFresh
 * shares one in-flight build per session. That build installs the snapshot, regenerates the Rust
 * project and then resolves pending and open files. Opened files go through handleFileOpened to
 * resolveFileWithLoadedIndex, which pushes an exact or header-donor command, or marks the file as
 * outside the build graph and opens its gate. Pushes and state writes require the session to be
 * current, and resolutions require the file to be open, so stale work is dropped.
 */
package com.android.tools.asfp.cxx

import com.android.altlang.clangd.lsp.ClangdSessionManager
import com.android.altlang.clangd.lsp.CxxFileKey
import com.android.altlang.clangd.lsp.isCxxFile
import com.android.altlang.compdb.CompDbSynthesizer
import com.android.altlang.compdb.CompilerProbeService
import com.android.altlang.compdb.NativeCompileCommand
import com.android.altlang.compdb.SynthesisResult
import com.android.altlang.cpp.lang.FileTypeHelpers
import com.android.altlang.rust.analyzer.RustAnalyzerSessions
import com.android.tools.asfp.ninja.CompileRow
import com.android.tools.asfp.ninja.SoongToolchainDiscovery
import com.android.tools.asfp.ninja.SoongToolchainInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.getProjectCachePath
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.EditorNotifications
import com.intellij.util.application
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly

/**
 * Matches by extension only and case-sensitively, on "rs" and "rast"; a file without an extension
 * is never treated as Rust.
 */
fun isRustFile(file: VirtualFile): Boolean {
    val ext = file.extension ?: return false
    return ext == "rs" || ext == "rast"
}

/**
 * Owns the Ninja-driven C/C++ compile index for one ASfP IDEA project and target.
 *
 * Product/build-directory switches replace the session, cancel the previous generation and reset
 * per-file cached index state. Indexed files are resolved through an index snapshot when possible,
 * header files are handled by a bounded fallback, and files absent from the build graph are not
 * sent to clangd.
 */
@Service(Service.Level.PROJECT)
class AsfpCxxQuerySync(
    private val project: Project,
    private val scope: CoroutineScope,
) : Disposable {
    /**
     * Guards replacing session and the check-then-set of indexBuild. pushIfCurrent and
     * setStateIfCurrent also take it, so a push or a state change cannot interleave with a session
     * swap.
     */
    private val sessionLock = Any()
    /**
     * Null until configureProject runs, and again after dispose. Many readers take it without the
     * lock, so they check identity again (session === target) before acting.
     */
    @Volatile private var session: TargetSession? = null
    /**
     * Serializes writes of the shared synthesized compilation database and its target marker file
     * between configureProject and synthesizeActiveCompDbNow.
     */
    private val synthesisLock = Any()
    /**
     * Serializes generating and deleting the Rust project files, so a clear and an update for
     * different configs cannot overlap.
     */
    private val rustSyncLock = Any()
    /**
     * Runs first inside the validity callback that syncRustProjectForSession hands to
     * AsfpRustProjectSync.updateRustProject.
     */
    @Volatile internal var beforeRustSyncFinishHookForTests: (() -> Unit)? = null

    /**
     * One index state for the current session. Builds write it through setStateIfCurrent, so a
     * replaced session cannot overwrite its successor's state.
     */
    private val _indexState = MutableStateFlow<AsfpCxxIndexState>(AsfpCxxIndexState.Unconfigured)
    val indexState: StateFlow<AsfpCxxIndexState> = _indexState.asStateFlow()

    /**
     * tryEmit never suspends or fails under DROP_OLDEST. A burst of emits while the worker is
     * synthesizing shrinks to a small bounded backlog, and replay 1 keeps a request made before
     * the worker subscribes.
     */
    private val synthesisRequests =
        MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Any clangd file-state change re-renders every editor banner, because getFileState reads
     * gating and missing-input flags from the clangd session manager; this service is passed as
     * the listener's disposable.
     */
    init {
        ClangdSessionManager.getInstance(project)
            .addListener(this, ClangdSessionManager.FileStateListener { refreshAllEditorNotifications() })
    }

    /**
     * A single long-lived collector on the service scope runs one synthesis per request, so
     * requests from file opens run one after another; dispose cancels it.
     */
    private val synthesisWorkerJob = scope.launch(Dispatchers.IO) {
        synthesisRequests.collect { synthesizeActiveCompDbNow() }
    }

    fun currentConfig(): AsfpCxxProjectConfig? = session?.config
    fun currentSnapshot(): NinjaIndexSnapshot? = session?.snapshot?.value
    fun isConfigured(): Boolean = session != null

    /**
     * Null when unconfigured or when Rust is disabled; otherwise the fixed location under outDir,
     * whether or not the file exists yet.
     */
    fun rustProjectJsonPath(): Path? {
        session?.let { target ->
            val config = target.config
            if (!config.rustEnabled) return null
            return rustProjectJsonPath(config.outDir)
        }
        return null
    }

    /**
     * Tells whether a Rust project is still expected. It returns false once the session is settled
     * or Rust is off. It returns true while a build is live, the loaded snapshot is stale, or the
     * state is Building. It also returns true when the state is NotBuilt and the top Ninja file
     * exists, so a build can still start.
     */
    fun isRustGenerationPending(): Boolean {
        val target = session ?: return false
        if (!target.config.rustEnabled || target.rustGenerationSettled) return false
        if (target.indexBuild?.isActive == true) return true
        val snapshot = target.snapshot.value
        return when {
            snapshot != null && !snapshot.reader.isFresh() -> true
            _indexState.value == AsfpCxxIndexState.Building -> true
            _indexState.value == AsfpCxxIndexState.NotBuilt -> target.config.hasTopNinjaFile()
            else -> false
        }
    }

    fun configureProject(androidBuildTop: Path, product: String) {
        // The default out dir becomes <top>/out of the already normalized top.
        configureProject(AsfpCxxProjectConfig(androidBuildTop.toAbsolutePath().normalize(), product))
    }

    /**
     * Decides one of three outcomes under sessionLock. An identical config does nothing when Rust
     * is on, or clears the Rust project when Rust is off. A config that differs only in Rust
     * settings keeps the session, snapshot and caches, then syncs or clears the Rust project. Any
     * other target gets a fresh TargetSession: the old one is cancelled and closed, the state
     * resets to NotBuilt, stale Rust output is cleared, and the compilation database is emptied
     * when it belongs to another target.
     */
    fun configureProject(config: AsfpCxxProjectConfig) {
        // Normalizing both paths makes the equality and isSameCxxTarget checks below independent
        // of relative or unnormalized input.
        val normalized = config.copy(
            androidBuildTop = config.androidBuildTop.toAbsolutePath().normalize(),
            outDir = config.outDir.toAbsolutePath().normalize(),
        )
        val clangdManager = ClangdSessionManager.getInstance(project)
        // These are captured inside the lock and acted on after it, so clangd and rust-analyzer
        // are notified only once sessionLock is released.
        var previousConfig: AsfpCxxProjectConfig? = null
        var previousTargetExisted = false
        var unchangedDisabledSession: TargetSession? = null
        var sameTargetSession: TargetSession? = null
        var sameCxxSnapshot: NinjaIndexSnapshot? = null
        val nextSession = synchronized(sessionLock) {
            val previous = session
            // Identical config. With Rust on, the non-local return ends configureProject right
            // here. With Rust off, the session is remembered so its Rust output can be cleared
            // outside the lock.
            if (previous?.config == normalized) {
                if (normalized.rustEnabled) return
                unchangedDisabledSession = previous
                null
            } else {
                previousConfig = previous?.config
                if (previous != null && previous.config.isSameCxxTarget(normalized)) {
                    // Same C/C++ target: keep the session and its caches.
                    previous.config = normalized
                    // Turning Rust on for the same target reopens Rust generation. With no
                    // snapshot yet and a Ninja file present, NotBuilt lets isRustGenerationPending
                    // report true until a build runs.
                    if (normalized.rustEnabled) {
                        previous.rustGenerationSettled = false
                        if (previous.snapshot.value == null
                            && _indexState.value != AsfpCxxIndexState.Building
                            && normalized.hasTopNinjaFile()
                        ) {
                            _indexState.value = AsfpCxxIndexState.NotBuilt
                        }
                    }
                    sameTargetSession = previous
                    sameCxxSnapshot = previous.snapshot.value
                    null
                } else {
                // Brand-new target: the new session is published first, and only then is the old
                // scope cancelled and its snapshot reader closed.
                previousTargetExisted = previous != null
                // On-demand sources persist in one file per product in the project cache, and are
                // loaded before the session is published.
                val sourcePersistence = ActiveSourceSet(onDemandPersistenceFile(normalized.product), ActiveSourceSet.DEFAULT_MAX_ROOTS)
                sourcePersistence.load()
                TargetSession(
                    config = normalized,
                    scope = scope.childScope("ASfP C/C++ target ${normalized.product}"),
                    sources = sourcePersistence,
                ).also {
                    session = it
                    previous?.scope?.cancel()
                    previous?.closeSnapshot()
                    _indexState.value = AsfpCxxIndexState.NotBuilt
                }
                }
            }
        }
        // For an unchanged config with Rust off, rust-analyzer hears about the host only when
        // clearing actually deleted something.
        unchangedDisabledSession?.let { target ->
            if (clearRustProjectForSession(target, normalized)) RustAnalyzerSessions.hostChanged(project)
            return
        }
        // Same C/C++ target with changed Rust settings. The Rust project is cleared when Rust is
        // disabled, or regenerated from the existing snapshot only if that snapshot is fresh. A
        // stale or missing snapshot is left for the next index build, which syncs Rust after
        // installing its snapshot.
        if (nextSession == null) {
            val target = sameTargetSession ?: return
            val snapshotToSync = sameCxxSnapshot
            var rustSyncOutcome = RustProjectSyncOutcome.UNCHANGED
            if (!normalized.rustEnabled) {
                clearRustProjectForSession(target, normalized)
            } else if (snapshotToSync != null && snapshotToSync.reader.isFresh()) {
                // rebuilt is false because the snapshot is not new. No coroutine is involved, so
                // the activity callback always passes.
                rustSyncOutcome = syncRustProjectForSession(target, normalized, snapshotToSync, false) { true }
            }
            if (rustSyncOutcome == RustProjectSyncOutcome.WRITTEN) {
                RustAnalyzerSessions.crateGraphChanged(project, rustProjectJsonPath(normalized.outDir))
            }
            RustAnalyzerSessions.hostChanged(project)
            return
        }

        // Remove the old target's generated Rust project before publishing the new target.
        val nextRustTarget = nextSession
        // This runs only if the new session is still current. The old target is cleared separately
        // when its out dir or build top differs from the new one. Then the new target's Rust
        // output is cleared, so indexing regenerates it from scratch.
        synchronized(rustSyncLock) {
            if (session === nextRustTarget) {
                val oldTarget = previousConfig
                if (oldTarget != null && (oldTarget.outDir != normalized.outDir ||
                        oldTarget.androidBuildTop != normalized.androidBuildTop)
                ) {
                    AsfpRustProjectSync.clearGeneratedRustProject(oldTarget)
                }
                AsfpRustProjectSync.clearGeneratedRustProject(normalized)
            }
        }

        // The compilation database is per project, not per target. An empty one is written when a
        // previous session existed, or when the marker on disk names another target. The marker is
        // then rewritten for the new target, still only if this session is current.
        val compDbDir = CompDbSynthesizer.getSynthesizedCompDbDir(project)
        var emptyDbToPublish: SynthesisResult? = null
        // A previous session means the clangd overlays came from another target, so they are
        // discarded and clangd restarted, instead of clangd just being told the host changed.
        var sourceOverlayNeedsDiscard = previousTargetExisted
        synchronized(synthesisLock) {
            if (session === nextSession) {
                val staleOnDiskTarget =
                    Files.isRegularFile(CompDbSynthesizer.getSynthesizedCompDbFile(project)) &&
                            !normalized.isSameCxxTarget(readCompDbTarget(compDbDir))
                if (previousTargetExisted || staleOnDiskTarget) {
                    emptyDbToPublish = CompDbSynthesizer.synthesize(compDbDir, emptySequence<NativeCompileCommand>(), clangdManager.clangdMajor()) { "" }
                    sourceOverlayNeedsDiscard = true
                }
                writeCompDbTarget(compDbDir, normalized)
            }
        }
        // Publishing and notifying happen only after synthesisLock and rustSyncLock are released.
        emptyDbToPublish?.let { CompDbSynthesizer.publish(project, it) }
        if (sourceOverlayNeedsDiscard) clangdManager.discardOverlayAndRestart() else clangdManager.hostChanged()
        RustAnalyzerSessions.hostChanged(project)
        refreshAllEditorNotifications()
    }

    /**
     * Joins the in-flight index build of the active session, or starts one. Returns null when no
     * session is configured or the build is cancelled or yields no result.
     */
    suspend fun ensureIndexFresh(): IndexBuildResult? {
        val target = session ?: return null
        // indexBuild is checked and replaced under sessionLock, so concurrent callers join one
        // Deferred instead of starting parallel builds. The build runs in the session scope, so
        // replacing the session cancels it.
        val build = synchronized(sessionLock) {
            target.indexBuild?.takeIf { it.isActive } ?: target.scope.async(Dispatchers.IO) {
                runIndexBuildAndDrain(target)
            }.also { target.indexBuild = it }
        }
        return try {
            build.await()
        } catch (error: CancellationException) {
            currentCoroutineContext().ensureActive()
            null
        }
    }

    /**
     * Fire-and-forget variant on the service scope: failures are logged instead of thrown, while
     * cancellation still propagates.
     */
    fun ensureIndexFreshAsync(): Job = scope.launch(Dispatchers.IO) {
        try {
            ensureIndexFresh()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Logger.getInstance(CoroutineScope::class.java)
                .warn("Failed to build or refresh ASfP Ninja compile index", error)
        }
    }

    /**
     * For an unsettled Rust-enabled session without a live index build, restarts index discovery,
     * or settles the session when no Ninja file has been generated.
     */
    fun settleOrRefreshAfterAbortedSync(): Job? {
        val targetToAdvance = synchronized(sessionLock) {
            val target = session ?: return null
            if (!target.config.rustEnabled || target.rustGenerationSettled) return null
            // Never re-enter discovery while a builder is alive.
            if (target.indexBuild?.isActive == true) return null
            target
        }
        // The target is picked under sessionLock but acted on after it. stopWaitingForIndex still
        // changes the state only if that target is current.
        return if (targetToAdvance.config.hasTopNinjaFile()) ensureIndexFreshAsync() else {
            stopWaitingForIndex(targetToAdvance, AsfpCxxIndexState.NinjaNotGenerated)
            null
        }
    }

    /** Cancels the current target's in-flight index build. */
    fun cancelIndexBuild() {
        // Returns early when no build is live and Rust generation is already settled. Otherwise
        // any live build is cancelled, and the session is settled as Cancelled even when no build
        // existed, so a pending Rust project stops being reported.
        val targetToStop = synchronized(sessionLock) {
            val target = session ?: return
            val active = target.indexBuild?.takeIf { it.isActive }
            if (active == null && target.rustGenerationSettled) return
            active?.cancel()
            target
        }
        // Release waiters now instead of waiting for the cancelled build to finish.
        stopWaitingForIndex(targetToStop, AsfpCxxIndexState.Cancelled)
    }

    /**
     * Resolves compile commands for an opened file. A loaded index resolves it right away; without
     * one the file stays pending and an index build is requested.
     */
    fun onFileOpened(file: VirtualFile): Job? {
        // Rust files skip C/C++ resolution; they only make sure the index, and with it the
        // generated Rust project, exists.
        if (isRustFile(file)) {
            val target = session ?: return null
            if (!target.config.rustEnabled) return null
            return target.scope.launch(Dispatchers.IO) {
                AsfpCxxQuerySyncFileOpenedTask(target, this@AsfpCxxQuerySync, file).run(this)
            }
        }
        if (!FileTypeHelpers.isCxxFile(file)) return null
        val target = session ?: return null
        val path = file.toNormalizedPath()
        val stateKey = path.toString()
        val isHeader = FileTypeHelpers.isHeaderFile(file)
        val isCpp = file.isCpp()
        // Under fileStateLock the path is marked open and any earlier resolver job for it is
        // cancelled, so only the newest open of a path resolves it.
        val openJob = synchronized(target.fileStateLock) {
            target.openFileKeys.add(stateKey)
            target.openFileJobs.remove(stateKey)?.cancel()
            target.scope.launch(Dispatchers.IO) {
                try {
                    handleFileOpened(target, path, isHeader, isCpp)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Logger.getInstance(CoroutineScope::class.java)
                        .warn("Resolving compile commands failed while opening ${file.path}", error)
                }
            }.also { target.openFileJobs[stateKey] = it }
        }
        // Remove only this job's entry; a reopen may already have replaced it.
        openJob.invokeOnCompletion {
            synchronized(target.fileStateLock) { target.openFileJobs.remove(stateKey, openJob) }
        }
        return openJob
    }

    /**
     * Once the key leaves openFileKeys, resolveFileWithLoadedIndex and recordPendingIfOpen discard
     * any late result for this file.
     */
    fun onFileClosed(file: VirtualFile) {
        if (!FileTypeHelpers.isCxxFile(file)) return
        val target = session ?: return
        val stateKey = file.toNormalizedPath().toString()
        synchronized(target.fileStateLock) {
            target.openFileKeys.remove(stateKey)
            target.openFileJobs.remove(stateKey)?.cancel()
            // Closing the file drops its resolution and pending state.
            target.fileResolutions.remove(stateKey)
            target.pendingFiles.remove(stateKey)
        }
    }

    fun buildProvisionalCommand(file: VirtualFile): NativeCompileCommand? {
        if (!FileTypeHelpers.isCxxFile(file)) return null
        return buildProvisionalCommand(file.toNormalizedPath(), FileTypeHelpers.isHeaderFile(file), file.isCpp())
    }

    /**
     * Builds a best-guess command before an exact one is known. With a snapshot, flags come from
     * the most common compile row near the file. Without a snapshot, or with no nearby row,
     * heuristic include directories are passed instead. Returns null when unconfigured or when no
     * toolchain is resolved.
     */
    fun buildProvisionalCommand(filePath: Path, isHeader: Boolean, isCpp: Boolean): NativeCompileCommand? {
        val target = session ?: return null
        val toolchain = resolvedToolchain(target) ?: return null
        val normFile = filePath.toAbsolutePath().normalize()
        val snapshot = target.snapshot.value
        val provider = snapshot?.findMostCommonCompileRowNear(normFile.toString())
        val includeDirs = if (provider == null) collectHeuristicIncludeDirs(target.config.androidBuildTop, normFile) else emptyList<Path>()
        return CompileCommandResolver.buildProvisionalCommand(target.config, toolchain, provider, normFile, isHeader, isCpp, includeDirs)
    }

    /**
     * Target-wide flags not tied to any file; null when unconfigured or when no toolchain is
     * resolved.
     */
    fun getFallbackFlags(): List<String>? {
        val target = session ?: return null
        val config = target.config
        val toolchain = resolvedToolchain(target) ?: return null
        return CompileCommandResolver.buildFallbackFlags(config, toolchain)
    }

    /**
     * The clangd binary of the resolved toolchain for the current target, or null.
     */
    fun checkoutClangd(): Path? = session?.let { resolvedToolchain(it)?.clangd }

    fun getFileState(file: VirtualFile): AsfpCxxFileState? =
        if (FileTypeHelpers.isCxxFile(file)) getFileState(file.toNormalizedPath()) else null

    /**
     * Exact and header-fallback resolutions map to T1 while clangd still gates the file, to
     * T2_MISSING_INPUTS when clangd reports missing inputs, and otherwise to T2_EXACT. Unresolved
     * files, whether pending or never opened, reflect the index state: Failed, Cancelled,
     * NinjaNotGenerated and Building take precedence over gating.
     */
    fun getFileState(filePath: Path): AsfpCxxFileState? {
        val target = session ?: return null
        val normalizedFile = filePath.toAbsolutePath().normalize()
        val clangdSession = ClangdSessionManager.getInstance(project)
        val cxxFileKey = CxxFileKey.of(normalizedFile)
        val gated = clangdSession.isGated(cxxFileKey)
        return when (target.fileResolutions[normalizedFile.toString()]) {
            is FileResolution.ExactCompiled, is FileResolution.ExactHeaderFallback ->
                if (gated) AsfpCxxFileState.T1_INDEXING_OR_PARSING
                else if (clangdSession.hasMissingInputs(cxxFileKey)) AsfpCxxFileState.T2_MISSING_INPUTS
                else AsfpCxxFileState.T2_EXACT
            FileResolution.NotInBuildGraph -> AsfpCxxFileState.T3_NOT_IN_BUILD_GRAPH
            FileResolution.IndexingOrProvisional, null -> when (_indexState.value) {
                is AsfpCxxIndexState.Failed -> AsfpCxxFileState.INDEX_FAILED
                AsfpCxxIndexState.Cancelled -> AsfpCxxFileState.INDEX_CANCELLED
                AsfpCxxIndexState.NinjaNotGenerated -> AsfpCxxFileState.NINJA_NOT_GENERATED
                AsfpCxxIndexState.Building -> AsfpCxxFileState.T1_INDEXING_OR_PARSING
                else ->
                    if (gated) AsfpCxxFileState.T1_INDEXING_OR_PARSING else AsfpCxxFileState.T2_EXACT
            }
        }
    }

    fun getOnDemandSources(): Set<String> = session?.sources?.onDemandSources ?: emptySet()

    /**
     * Writes a compilation database with the primary command of every on-demand source, plus a
     * header-donor command for each active root that has no compile row of its own. Duplicates by
     * source path keep the first entry, and on-demand sources come first. Returns null and writes
     * nothing when there is no session, snapshot or toolchain, nothing to emit, or the session or
     * snapshot changed meanwhile.
     */
    suspend fun synthesizeActiveCompDbNow(): SynthesisResult? = withContext(Dispatchers.IO) {
        val target = session ?: return@withContext null
        val compDbDir = CompDbSynthesizer.getSynthesizedCompDbDir(project)
        val clangdMajor = ClangdSessionManager.getInstance(project).clangdMajor()
        currentCoroutineContext().ensureActive()
        val result = synchronized(synthesisLock) {
            val snapshot = target.snapshot.value ?: return@synchronized null
            val toolchain = resolvedToolchain(target) ?: return@synchronized null
            val onDemand = target.sources.onDemandSources
            val activeTails = target.sources.activeRoots
            // Each active root comes paired with its nearest sources. Roots with their own primary
            // row get no donor command here, and donor selection always passes true for C++.
            val activeTailCommands = activeTails.mapNotNull { (tail, nearestSources) ->
                if (snapshot.selectPrimaryRow(tail) != null) return@mapNotNull null
                val row = snapshot.selectHeaderDonorRow(tail, nearestSources, true) ?: return@mapNotNull null
                CompileCommandResolver.toHeaderCommand(
                    target.config.androidBuildTop,
                    AsfpNinjaIndex.resolveSourcePath(target.config.androidBuildTop, tail),
                    true,
                    row,
                )
            }
            if (onDemand.isEmpty() && activeTailCommands.isEmpty()) return@synchronized null
            val commands = ArrayList<NativeCompileCommand>(onDemand.size + activeTailCommands.size)
            val emitted = HashSet<String>(onDemand.size + activeTailCommands.size)
            for (source in onDemand) {
                val command = snapshot.selectPrimaryRow(source)
                    ?.let { CompileCommandResolver.toNativeCompileCommand(target.config.androidBuildTop, it) } ?: continue
                if (emitted.add(command.sourceFile.path)) commands.add(command)
            }
            for (command in activeTailCommands) if (emitted.add(command.sourceFile.path)) commands.add(command)
            if (commands.isEmpty()) return@synchronized null
            // Do not write anything if the session or snapshot was superseded while the commands
            // were being prepared.
            if (session !== target || target.snapshot.value !== snapshot) return@synchronized null
            // The target marker is rewritten together with the database, so configureProject can
            // later tell which target the file on disk belongs to.
            CompDbSynthesizer.synthesize(compDbDir, commands.asSequence(), clangdMajor) { toolchain.resourceDir.orEmpty() }
                .also { writeCompDbTarget(compDbDir, target.config) }
        } ?: return@withContext null
        // Checked again outside the lock, so a database built for a session that was replaced
        // after writing is not published.
        if (session !== target) return@withContext null
        CompDbSynthesizer.publish(project, result)
    }

    /**
     * Stops the synthesis worker, cancels the session's coroutines and closes its snapshot reader;
     * the index state is left as it is.
     */
    override fun dispose() {
        synthesisWorkerJob.cancel()
        synchronized(sessionLock) {
            session?.scope?.cancel()
            session?.closeSnapshot()
            session = null
        }
    }

    /** Synchronously drops the current session for tests. */
    @TestOnly
    fun resetSessionForTests() {
        synchronized(sessionLock) {
            session?.scope?.cancel()
            session?.closeSnapshot()
            session = null
            _indexState.value = AsfpCxxIndexState.Unconfigured
        }
    }

    /**
     * The outcome for one open file, keyed by normalized path. ExactCompiled holds the file's own
     * row and its expanded sources, and ExactHeaderFallback holds the nearest sources and the
     * donor-based command. NotInBuildGraph means nothing was pushed and the gate was opened, and
     * IndexingOrProvisional means the file is waiting for a fresh index.
     */
    sealed class FileResolution {
        data class ExactCompiled(val primaryRow: CompileRow, val expandedSources: List<String>) : FileResolution()
        data class ExactHeaderFallback(val nearestSources: List<String>, val headerCommand: NativeCompileCommand) : FileResolution()
        data object NotInBuildGraph : FileResolution()
        data object IndexingOrProvisional : FileResolution()
    }

    /**
     * Holds what is needed to resolve a file later without its VirtualFile: the normalized path
     * plus the header and C++ flags taken when it was opened.
     */
    internal data class PendingOpenFile(
        val absPath: Path,
        val isHeader: Boolean,
        val isCpp: Boolean,
    )

    /**
     * Holds all state for one C/C++ target. Its scope is a child of the service scope and is
     * cancelled when the session is replaced or disposed, and config may be swapped in place for
     * Rust-only changes. fileStateLock guards compound updates across openFileKeys, openFileJobs,
     * fileResolutions and pendingFiles.
     */
    internal class TargetSession(
        @Volatile var config: AsfpCxxProjectConfig,
        val scope: CoroutineScope,
        val sources: ActiveSourceSet,
    ) {
        private val _snapshot = MutableStateFlow<NinjaIndexSnapshot?>(null)
        val snapshot: StateFlow<NinjaIndexSnapshot?> = _snapshot.asStateFlow()
        val fileStateLock = Any()
        val openFileKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
        val openFileJobs = ConcurrentHashMap<String, Job>()
        val fileResolutions = ConcurrentHashMap<String, FileResolution>()
        val pendingFiles = ConcurrentHashMap<String, PendingOpenFile>()
        /**
         * Set under sessionLock in ensureIndexFresh. A finished or cancelled Deferred is replaced
         * on the next call.
         */
        var indexBuild: Deferred<IndexBuildResult?>? = null
        /**
         * True once Rust generation has finished, failed, been cleared or been given up; from then
         * on isRustGenerationPending reports false. It is reset when Rust is re-enabled, or when
         * the generated json is missing as a build starts.
         */
        @Volatile var rustGenerationSettled: Boolean = false

        // Installs the new snapshot and closes the previous reader unless the new one shares it.
        fun updateSnapshot(next: NinjaIndexSnapshot) {
            val previous = _snapshot.getAndUpdate { next }
            if (previous != null && previous.reader !== next.reader) previous.reader.close()
        }

        /**
         * Takes and clears the snapshot atomically, so the reader is closed at most once even when
         * dispose and a session switch race.
         */
        fun closeSnapshot() {
            _snapshot.getAndUpdate { null }?.reader?.close()
        }

        /**
         * The key is the snapshot object when one is loaded, otherwise the variables file's
         * modification time or NO_VARIABLES_FILE; see resolvedToolchain.
         */
        @Volatile var toolchainCache: ToolchainCacheEntry? = null
    }

    internal class ToolchainCacheEntry(val key: Any, val toolchain: ResolvedToolchain)

    /**
     * The steps, in order: mark Building, build or reuse the Ninja index, and install the snapshot
     * if still current. Then sync the Rust project, notify rust-analyzer and clangd, and resolve
     * pending and open files. Finally set Ready and synthesize the database if anything was
     * resolved or sources are tracked. A missing Ninja file ends as NinjaNotGenerated and other
     * failures as Failed, both returning null.
     */
    private suspend fun runIndexBuildAndDrain(target: TargetSession): IndexBuildResult? {
        val rustProjectJson = rustProjectJsonPath(target.config.outDir)
        /**
         * A missing generated json reopens Rust generation, so isRustGenerationPending keeps
         * reporting it until this build syncs.
         */
        if (!Files.isRegularFile(rustProjectJson)) target.rustGenerationSettled = false
        setStateIfCurrent(target, AsfpCxxIndexState.Building)
        refreshAllEditorNotifications()
        val config = target.config
        val previousSnapshot = target.snapshot.value
        val indexPath = AsfpNinjaIndex.indexFilePath(project, config.product)
        val build = try {
            AsfpNinjaIndexBuilder.ensureFresh(config.androidBuildTop, config.product, indexPath, previousSnapshot, config.outDir)
        } catch (error: CancellationException) {
            throw error
        } catch (error: SoongNinjaFileMissingException) {
            // If the failure came from this coroutine being cancelled, ensureActive rethrows
            // instead of a state being reported.
            currentCoroutineContext().ensureActive()
            Logger.getInstance(AsfpCxxQuerySync::class.java).info("Not building the Ninja compile index for ${config.product}: ${error.message}")
            stopWaitingForIndex(target, AsfpCxxIndexState.NinjaNotGenerated)
            return null
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.getInstance(AsfpCxxQuerySync::class.java).warn("Failed to build the Ninja compile index for ${target.config.product}", error)
            val detailed = error.message ?: error.javaClass.simpleName
            // The summary is the helper exception's own summary, else a one-line digest of the
            // message, else the exception class name when that digest is empty; the full message
            // stays in details.
            val summary = (error as? NinjaIndexHelperException)?.summary
                ?: AsfpNinjaIndexBuilder.oneLineSummary(detailed)
            stopWaitingForIndex(target, AsfpCxxIndexState.Failed(summary.ifEmpty { error.javaClass.simpleName }, detailed))
            return null
        }
        // Install the snapshot only while both the coroutine and target session are still the
        // active owners.
        val currentCoroutine = currentCoroutineContext()
        val installed = synchronized(sessionLock) {
            if (session === target && currentCoroutine.isActive) {
                target.updateSnapshot(build.snapshot)
                true
            } else false
        }
        /**
         * A snapshot that was not installed is closed here unless it is the session's previous
         * one, which the session still owns.
         */
        if (!installed) {
            if (build.snapshot !== previousSnapshot) build.snapshot.reader.close()
            currentCoroutineContext().ensureActive()
            return null
        }

        // Update the generated Rust project before rust-analyzer and clangd are told the host changed.
        val syncConfig = target.config
        /**
         * The activity check uses the captured build coroutine, so cancelling the build during the
         * sync keeps the session from being marked settled.
         */
        val rustSyncOutcome = syncRustProjectForSession(target, syncConfig, build.snapshot, build.rebuilt) { currentCoroutine.isActive }
        currentCoroutine.ensureActive()
        if (rustSyncOutcome == RustProjectSyncOutcome.WRITTEN) RustAnalyzerSessions.crateGraphChanged(project, rustProjectJsonPath(syncConfig.outDir))
        RustAnalyzerSessions.hostChanged(project)

        ClangdSessionManager.getInstance(project).hostChanged()
        /**
         * rebuilt is true only when the builder produced a different snapshot object; in that case
         * already resolved open files are resolved again.
         */
        val resolvedOpenFiles = drainPendingOpenFiles(target, build.snapshot, rebuilt = build.snapshot !== previousSnapshot)
        currentCoroutineContext().ensureActive()
        setStateIfCurrent(target, AsfpCxxIndexState.Ready)
        /**
         * Synthesis runs inline here rather than through the worker, so the database is rewritten
         * against the new snapshot before this build returns.
         */
        if (resolvedOpenFiles || !target.sources.isEmpty()) synthesizeActiveCompDbNow()
        refreshAllEditorNotifications()
        return build
    }

    /**
     * Rust generation is settled in any case. The state change, rust-analyzer notice and gate
     * opening happen only if target is still the current session.
     */
    private fun stopWaitingForIndex(target: TargetSession, state: AsfpCxxIndexState) {
        target.rustGenerationSettled = true
        if (!setStateIfCurrent(target, state)) return
        RustAnalyzerSessions.hostChanged(project)
        // Open the gate of files still waiting on the index so clangd does not hold them back.
        val clangdSession = ClangdSessionManager.getInstance(project)
        target.fileResolutions.forEach { (key, resolution) ->
            if (resolution == FileResolution.IndexingOrProvisional) clangdSession.openGate(CxxFileKey.ofUriOrPath(key))
        }
        refreshAllEditorNotifications()
    }

    /**
     * With a snapshot loaded, even a stale one, resolution starts at once;
     * resolveFileWithLoadedIndex deals with staleness.
     */
    private suspend fun handleFileOpened(target: TargetSession, normPath: Path, isHeader: Boolean, isCpp: Boolean) {
        val snapshot = target.snapshot.value
        if (snapshot == null) {
            // A file closed before this coroutine ran is dropped here.
            if (!recordPendingIfOpen(target, normPath, isHeader, isCpp)) return
            // Without a loaded index the file stays pending. A failed, cancelled or missing-Ninja
            // index opens its gate; a build is requested unless the index failed or was cancelled.
            val state = _indexState.value
            val targetIsStillCurrent = session === target
            if ((state is AsfpCxxIndexState.Failed || state == AsfpCxxIndexState.Cancelled || state == AsfpCxxIndexState.NinjaNotGenerated) && targetIsStillCurrent) {
                ClangdSessionManager.getInstance(project).openGate(CxxFileKey.of(normPath))
            }
            refreshEditorNotificationsForPath(normPath)
            // NinjaNotGenerated still requests a build, so a Ninja file generated since the last
            // attempt is picked up.
            if (state !is AsfpCxxIndexState.Failed && state != AsfpCxxIndexState.Cancelled) ensureIndexFresh()
            return
        }
        resolveFileWithLoadedIndex(target, snapshot, normPath, isHeader, isCpp, publish = true)
    }

    /**
     * Collects the files to resolve against a newly installed snapshot: pending entries whose file
     * is still open, open C/C++ editors without a resolution, and, after a rebuild, every file
     * that has a resolution. Pending entries for closed files are dropped while draining. Files
     * are resolved without publishing each one; the return value tells the caller whether to
     * synthesize once.
     */
    private suspend fun drainPendingOpenFiles(
        target: TargetSession,
        snapshot: NinjaIndexSnapshot,
        rebuilt: Boolean,
    ): Boolean {
        val pending = linkedMapOf<String, PendingOpenFile>()
        synchronized(target.fileStateLock) {
            val iterator = target.pendingFiles.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                iterator.remove()
                if (entry.key in target.openFileKeys) pending[entry.key] = entry.value
            }
        }
        // Also queue open editors without a resolution; after a rebuild, already resolved files
        // are re-resolved against the new index.
        if (!project.isDisposed) {
            val localFileSystem = LocalFileSystem.getInstance()
            // Resolved paths are copied under the lock, then turned into VirtualFiles; paths the
            // local file system no longer finds are skipped.
            val frozenOpenPaths = if (rebuilt) synchronized(target.fileStateLock) { target.fileResolutions.keys.toList() } else emptyList()
            val openPathFiles = frozenOpenPaths.mapNotNull(localFileSystem::findFileByPath)
            // The open editors are read inside a read action, and none are returned once the
            // project is disposed.
            val openFiles = application.runReadAction<Array<VirtualFile>> {
                if (project.isDisposed) emptyArray() else FileEditorManager.getInstance(project).openFiles
            }
            synchronized(target.fileStateLock) {
                // Open C/C++ editors are re-added to openFileKeys, which also covers files opened
                // while no session existed, when onFileOpened returned early.
                for (file in openFiles) if (FileTypeHelpers.isCxxFile(file)) target.openFileKeys.add(file.toNormalizedPath().toString())
                for (file in openFiles.asList() + openPathFiles) {
                    if (!FileTypeHelpers.isCxxFile(file)) continue
                    val absolutePath = file.toNormalizedPath()
                    val key = absolutePath.toString()
                    if (key !in target.openFileKeys || pending.containsKey(key)) continue
                    // Without a rebuild, files that already have a resolution keep it.
                    if (!rebuilt && target.fileResolutions.containsKey(key)) continue
                    pending[key] =
                        PendingOpenFile(
                            absolutePath,
                            FileTypeHelpers.isHeaderFile(file),
                            file.isCpp(),
                        )
                }
            }
        }
        for (entry in pending.values) {
            currentCoroutineContext().ensureActive()
            // resolveFileWithLoadedIndex performs the final open/session guards.
            resolveFileWithLoadedIndex(target, snapshot, entry.absPath, entry.isHeader, entry.isCpp, publish = false)
        }
        return pending.isNotEmpty()
    }

    /**
     * Tries resolutions in order: the file's own compile row; then, if the index is stale, waiting
     * for a rebuild; then, for headers, a donor row among at most MAX_HEADER_FALLBACK_SOURCES
     * nearest sources; otherwise NotInBuildGraph. A success pushes to clangd only while the
     * session is current, records the resolution only while the file is open, and records the
     * sources in the active set. publish asks the worker for a synthesis.
     */
    private suspend fun resolveFileWithLoadedIndex(
        target: TargetSession,
        snapshot: NinjaIndexSnapshot,
        normPath: Path,
        isHeader: Boolean,
        isCpp: Boolean,
        publish: Boolean,
    ) {
        val config = target.config
        // Without a resolved toolchain the file keeps whatever resolution or pending entry it
        // already had.
        val toolchain = resolvedToolchain(target) ?: return
        val absPathStr = normPath.toString()
        if (!isFileOpen(target, absPathStr)) return // Ignore a queued resolver invocation for a closed editor.
        val relPath = snapshot.toRelativeSourcePath(absPathStr)

        val primaryRow = snapshot.selectPrimaryRow(relPath)
        if (primaryRow != null) {
            // The expansion returned for this path is kept in the resolution and recorded,
            // together with the path, as the file's sources.
            val onDemand = snapshot.expandSubtreeOrDirectory(relPath)
            val command = CompileCommandResolver.toNativeCompileCommand(config.androidBuildTop, primaryRow)
            // Drop stale work before pushing the command.
            currentCoroutineContext().ensureActive()
            if (!isFileOpen(target, absPathStr)) return
            if (!pushIfCurrent(target, listOf(command), toolchain)) return
            if (!recordResolutionIfOpen(target, absPathStr, FileResolution.ExactCompiled(primaryRow, onDemand))) return
            target.sources.recordOpen(relPath, listOf(relPath) + onDemand)
            if (publish) synthesisRequests.tryEmit(Unit)
            refreshEditorNotificationsForPath(normPath)
            // The row came from a stale index; refresh it in the background.
            if (publish && !snapshot.reader.isFresh()) ensureIndexFreshAsync()
            return
        }
        if (!snapshot.reader.isFresh()) {
            // The file is not in the stale index; keep it pending until the rebuild.
            keepPendingUntilRebuild(target, normPath, isHeader, isCpp)
            return
        }

        // Only a fresh index gets this far. A source file, or a header with no donor row, falls
        // through to NotInBuildGraph.
        if (isHeader) {
            val nearest = snapshot.findNearestSourcesForHeader(relPath, MAX_HEADER_FALLBACK_SOURCES)
            val donor = snapshot.selectHeaderDonorRow(relPath, nearest, isCpp)
            if (donor != null) {
                val cmd =
                    CompileCommandResolver.toHeaderCommand(config.androidBuildTop, normPath, isCpp, donor)
                currentCoroutineContext()
                    .ensureActive() // As above, drop stale work before the push.
                if (!isFileOpen(target, absPathStr)) return
                if (!pushIfCurrent(target, listOf(cmd), toolchain)) return
                if (!recordResolutionIfOpen(
                        target,
                        absPathStr,
                        FileResolution.ExactHeaderFallback(nearest, cmd)
                    )
                ) return
                target.sources.recordOpen(relPath, nearest)
                if (publish) synthesisRequests.tryEmit(Unit)
                refreshEditorNotificationsForPath(normPath)
                return
            }
        }
        if (!recordResolutionIfOpen(
                target,
                absPathStr,
                FileResolution.NotInBuildGraph
            )
        ) return
        // No compile command will be pushed for this file, so open its gate explicitly.
        if (session === target) ClangdSessionManager.getInstance(project).openGate(CxxFileKey.of(normPath))
        refreshEditorNotificationsForPath(normPath)
    }

    /**
     * Marks the file pending and starts a background build, whose drain step resolves the file
     * once the index is fresh.
     */
    private fun keepPendingUntilRebuild(
        target: TargetSession,
        normPath: Path,
        isHeader: Boolean,
        isCpp: Boolean
    ) {
        if (!recordPendingIfOpen(target, normPath, isHeader, isCpp)) return
        refreshEditorNotificationsForPath(normPath)
        ensureIndexFreshAsync()
    }

    private fun isFileOpen(target: TargetSession, key: String): Boolean =
        synchronized(target.fileStateLock) { key in target.openFileKeys }

    /**
     * The resolution and the pending entry change together under fileStateLock; returns false,
     * changing nothing, for a closed file.
     */
    private fun recordPendingIfOpen(
        target: TargetSession,
        normPath: Path,
        isHeader: Boolean,
        isCpp: Boolean
    ): Boolean = synchronized(target.fileStateLock) {
        val key = normPath.toString()
        if (key !in target.openFileKeys) return false
        target.fileResolutions[key] = FileResolution.IndexingOrProvisional
        target.pendingFiles[key] = PendingOpenFile(normPath, isHeader, isCpp)
        true
    }

    /**
     * Swaps the pending entry for the final resolution in one step; false means the file was
     * closed and the caller should stop.
     */
    private fun recordResolutionIfOpen(
        target: TargetSession,
        key: String,
        resolution: FileResolution
    ): Boolean = synchronized(target.fileStateLock) {
        if (key !in target.openFileKeys) return false
        target.fileResolutions[key] = resolution
        target.pendingFiles.remove(key)
        true
    }

    /**
     * The identity check and the push share sessionLock, so a session switch cannot slip between
     * them.
     */
    private fun pushIfCurrent(
        target: TargetSession, commands: List<NativeCompileCommand>, toolchain: ResolvedToolchain
    ): Boolean = synchronized(sessionLock) {
        if (session !== target) return false
        ClangdSessionManager.getInstance(project).push(commands, toolchain.resourceDir)
        true
    }

    /**
     * Returns false and leaves the state untouched for a replaced session.
     */
    private fun setStateIfCurrent(target: TargetSession, state: AsfpCxxIndexState): Boolean =
        synchronized(sessionLock) {
            if (session !== target) return false
            _indexState.value = state
            true
        }

    /**
     * Caches the toolchain per session. With a snapshot, the key is the snapshot object, so each
     * new snapshot re-resolves. Without one, the key is the variables file's modification time, or
     * NO_VARIABLES_FILE when it cannot be read, so editing that file invalidates the cache. Paths
     * come from the snapshot, else from discovery, else from empty toolchain info.
     */
    private fun resolvedToolchain(target: TargetSession): ResolvedToolchain? {
        val config = target.config
        val snapshot = target.snapshot.value
        val variablesPath = SoongToolchainDiscovery.variablesFilePath(config.androidBuildTop, config.product, config.outDir)
        val key = snapshot ?: try { Files.getLastModifiedTime(variablesPath) } catch (_: IOException) { NO_VARIABLES_FILE }
        val cached = target.toolchainCache
        if (cached != null && cached.key == key) return cached.toolchain
        val paths = snapshot?.toolchain ?: SoongToolchainDiscovery.discover(config.androidBuildTop, config.product, config.outDir) ?: SoongToolchainInfo.EMPTY
        val probeService = CompilerProbeService.getInstance()
        return ResolvedToolchain.resolve(
            androidBuildTop = config.androidBuildTop,
            info = paths,
            hostOs = SoongToolchainDiscovery.detectHostOs(),
            compilerDir = snapshot?.dominantCompilerDir,
        ) { compiler -> probeService.resourceDirectory(compiler, project) }.also { target.toolchainCache = ToolchainCacheEntry(key, it) }
    }

    /**
     * One file per product, so switching products loads that product's own on-demand list.
     */
    private fun onDemandPersistenceFile(product: String): Path =
        project.getProjectCachePath(AsfpNinjaIndex.INDEX_CACHE_DIR_NAME, false)
            .resolve("$product.ondemand.txt")

    /**
     * For <top>/a/b/c/x.cc the result is <top>/a/b/c, then the existing include subdirectories of
     * c, b, a and <top> in that order, capped at six ancestors, then the two fixed roots under the
     * top. For a file outside the top, only its own directory and the fixed roots remain.
     */
    private fun collectHeuristicIncludeDirs(androidBuildTop: Path, filePath: Path): List<Path> {
        val result = mutableListOf<Path>()
        val topNorm = androidBuildTop.toAbsolutePath().normalize()
        filePath.parent?.let(result::add)
        val topDown = generateSequence(filePath.parent?.toAbsolutePath()?.normalize()) { current ->
            if (current == topNorm) null else current.parent?.toAbsolutePath()?.normalize()
        }.takeWhile { it.startsWith(topNorm) }.take(6)
        topDown.forEach { dir ->
            val inc = dir.resolve("include")
            if (Files.isDirectory(inc)) result.add(inc)
        }
        result.add(topNorm.resolve("system/core/include")); result.add(
            topNorm.resolve("libnativehelper/include_jni")
        ); return result
    }

    /**
     * Errors from the notification service are swallowed; a path with no VirtualFile refreshes
     * every editor instead.
     */
    private fun refreshEditorNotificationsForPath(path: Path) {
        if (project.isDisposed) return
        runCatching {
            val file = LocalFileSystem.getInstance().findFileByNioFile(path)
            val notifications = EditorNotifications.getInstance(project)
            if (file != null) notifications.updateNotifications(file) else notifications.updateAllNotifications()
        }
    }

    /**
     * Runs under rustSyncLock. It returns SUPERSEDED without touching disk if the project is
     * disposed, the caller is no longer active, or the session or its config changed. The same
     * checks run again through the callback, and once more before the session is marked settled.
     */
    private fun syncRustProjectForSession(
        target: TargetSession,
        config: AsfpCxxProjectConfig,
        snapshot: NinjaIndexSnapshot,
        rebuilt: Boolean,
        isStillActive: () -> Boolean,
    ): RustProjectSyncOutcome = synchronized(rustSyncLock) {
        if (project.isDisposed || !isStillActive() || session !== target || target.config != config) {
            return RustProjectSyncOutcome.SUPERSEDED
        }
        try {
            val outcome = AsfpRustProjectSync.updateRustProject(config, snapshot, rebuilt) {
                beforeRustSyncFinishHookForTests?.invoke()
                // Re-validate the session before the generated project is published.
                !project.isDisposed && isStillActive() && session === target && target.config == config
            }
            if (outcome != RustProjectSyncOutcome.SUPERSEDED && isStillActive() && session === target && target.config == config) {
                target.rustGenerationSettled = true
            }
            return outcome
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            // Settle the session on failure so Rust generation is not left pending.
            if (isStillActive() && session === target && target.config == config) target.rustGenerationSettled = true
            throw failure
        }
    }

    /**
     * Settles the session even when nothing was deleted; returns false without clearing when the
     * session or config has changed.
     */
    private fun clearRustProjectForSession(target: TargetSession, config: AsfpCxxProjectConfig): Boolean = synchronized(rustSyncLock) {
        if (session !== target || target.config != config) return false
        val deletedAny = AsfpRustProjectSync.clearGeneratedRustProject(config)
        target.rustGenerationSettled = true
        deletedAny
    }

    private fun refreshAllEditorNotifications() {
        if (project.isDisposed) return
        runCatching { EditorNotifications.getInstance(project).updateAllNotifications() }
    }

    /**
     * The marker holds three lines: build top, product and out dir. A missing or empty third line
     * defaults to <top>/out, and fewer than two lines or a read error gives null. rustEnabled is
     * not stored, and isSameCxxTarget ignores it anyway.
     */
    private fun readCompDbTarget(compDbDir: Path): AsfpCxxProjectConfig? {
        val targetFile =
            compDbDir.resolve(COMPDB_TARGET_FILE_NAME); if (!Files.isRegularFile(targetFile)) return null
        return runCatching {
            val lines = Files.readAllLines(targetFile); if (lines.size < 2) return null
            val androidBuildTop = Path.of(lines[0]).toAbsolutePath().normalize()
            val outDir =
                if (lines.size >= 3 && lines[2].isNotEmpty()) Path.of(lines[2]).toAbsolutePath()
                    .normalize() else androidBuildTop.resolve("out")
            AsfpCxxProjectConfig(androidBuildTop, lines[1], outDir)
        }.getOrNull()
    }

    /**
     * Write errors are swallowed. A missing marker makes readCompDbTarget return null, so an
     * existing database is then treated as belonging to another target.
     */
    private fun writeCompDbTarget(compDbDir: Path, config: AsfpCxxProjectConfig) {
        runCatching {
            Files.createDirectories(compDbDir); Files.writeString(
            compDbDir.resolve(COMPDB_TARGET_FILE_NAME),
            config.androidBuildTop.toString() + '\n' + config.product + '\n' + config.outDir + '\n'
        )
        }
    }

    companion object {
        private const val COMPDB_TARGET_FILE_NAME = "asfp-target.txt"
        /**
         * Sentinel key for a missing or unreadable variables file; Any() compares by identity.
         */
        private val NO_VARIABLES_FILE = Any()
        fun getInstance(project: Project): AsfpCxxQuerySync = project.service()

        fun rustProjectJsonPath(outDir: Path): Path =
            outDir.resolve("soong").resolve("asfp").resolve("rust-project.json")

        fun rustProjectProductPath(outDir: Path): Path =
            rustProjectJsonPath(outDir).resolveSibling("rust-project.product")

        /**
         * Points <top>/rust-project.json at target. A matching symlink is kept and any other
         * symlink is replaced; a regular file or directory there is left alone and reported as
         * false.
         */
        fun linkRootRustProjectJson(androidBuildTop: Path, target: Path): Boolean {
            val link = androidBuildTop.resolve("rust-project.json")
            if (Files.isSymbolicLink(link)) {
                if (Files.readSymbolicLink(link) == target) return true
                Files.delete(link)
            } else if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                return false
            }
            Files.createSymbolicLink(link, target)
            return true
        }

        /** Returns whether any generated Rust project file or root link was deleted. */
        fun removeGeneratedRustProject(androidBuildTop: Path, outDir: Path): Boolean {
            var deletedAny = false
            val asfpDir = rustProjectJsonPath(outDir).parent.toAbsolutePath().normalize()
            val root = androidBuildTop.resolve("rust-project.json")
            // The root link is removed only when it resolves, relative to its own directory, into
            // this out dir's asfp folder; a link pointing elsewhere, or a regular file, is kept.
            if (Files.isSymbolicLink(root)) {
                val target =
                    root.resolveSibling(Files.readSymbolicLink(root)).toAbsolutePath().normalize()
                if (target.startsWith(asfpDir)) {
                    Files.delete(root)
                    deletedAny = true
                }
            }
            if (Files.deleteIfExists(rustProjectJsonPath(outDir))) deletedAny = true
            if (Files.deleteIfExists(rustProjectProductPath(outDir))) deletedAny = true
            return deletedAny
        }

        /**
         * Files outside the default file system fall back to their path string; the result is the
         * key format used by every per-file map.
         */
        private fun VirtualFile.toNormalizedPath(): Path = try {
            toNioPath()
        } catch (_: UnsupportedOperationException) {
            Path.of(path)
        }.toAbsolutePath().normalize()

        /**
         * Headers count as C++, and so does any language kind other than C.
         */
        private fun VirtualFile.isCpp(): Boolean =
            FileTypeHelpers.isHeaderFile(this) || FileTypeHelpers.getLanguageKind(this) != FileTypeHelpers.LanguageKind.C

        /**
         * Caps how many nearest sources are searched for a header donor row.
         */
        const val MAX_HEADER_FALLBACK_SOURCES = 50
    }
}
