package com.android.altlang.clangd.lsp

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * The on-demand compile-DB session for one clangd server instance.
 *
 * Compile commands are pushed to clangd as `compilationDatabaseChanges`;
 * per-file gates hold back diagnostics until a file is opened.
 */
class ClangdSession(
    /** The query-driver paths clangd was launched with. */
    val launchedQueryDrivers: List<String>,
    /** Launch-time host identities owned by this session. */
    val hostSnapshot: ClangdHostSnapshot,
    private val sink: ClangdSessionSink,
    private val policy: ClangdGatePolicy,
    private val scope: CoroutineScope,
    /**
     * How long to wait, after clangd goes idle without a fresh diagnostics
     * publish, before opening an awaiting gate anyway. Zero or less disables
     * the timer.
     */
    private val failOpenTimeoutMs: Long,
) : Disposable {
    private val lock = Any()
    private val files = HashMap<CxxFileKey, FileRecord>()
    private val closedRevisions = HashMap<CxxFileKey, Long>()
    private val failOpenJobs = HashMap<CxxFileKey, Job>()
    private var nextTimerToken = 0L

    @Volatile
    private var disposed = false

    constructor(
        launchedQueryDrivers: List<String>,
        sink: ClangdSessionSink,
        policy: ClangdGatePolicy,
        scope: CoroutineScope,
        failOpenTimeoutMs: Long,
    ) : this(
        launchedQueryDrivers = launchedQueryDrivers,
        hostSnapshot =
            ClangdHostSnapshot(
                clangdExecutable = null,
                clangdMajor = null,
                databaseMode =
                    if (policy.isDefaultGated()) CompileDatabaseMode.ON_DEMAND else CompileDatabaseMode.COMPLETE,
                fallbackFlags = null,
                queryDriverPatterns = launchedQueryDrivers.toSet(),
                workspaceRoot = null,
                configYaml = null,
            ),
        sink = sink,
        policy = policy,
        scope = scope,
        failOpenTimeoutMs = failOpenTimeoutMs,
    )

    /** One command entry plus the revision fences it was pushed with. */
    internal data class RevisionedCommand(
        val entry: ClangdCompileCommandEntry,
        val isExact: Boolean,
        val revision: Long = 0,
        val closedRevision: Long = 0,
    )

    /**
     * Pushes a batch of compile commands to clangd, without revision fences.
     * Gate bookkeeping runs under the lock; the changed entries are sent to
     * the sink as one payload per batch.
     */
    fun push(
        changes: Map<CxxFileKey, ClangdCompileCommandEntry>,
        isExact: Boolean,
    ) {
        if (disposed || changes.isEmpty()) return
        pushRevisioned(changes.mapValues { RevisionedCommand(it.value, isExact) })
    }

    internal fun pushRevisioned(changes: Map<CxxFileKey, RevisionedCommand>) {
        if (disposed || changes.isEmpty()) return
        val delta = LinkedHashMap<String, ClangdCompileCommandEntry>()
        val opened = ArrayList<CxxFileKey>()
        synchronized(lock) {
            for ((key, command) in changes) {
                val entry = command.entry
                val isExact = command.isExact
                // closedRevisions only ever rises. A command carrying a newer close fence raises
                // it before this command is judged against it.
                if (command.closedRevision > (closedRevisions[key] ?: 0)) {
                    closedRevisions[key] = command.closedRevision
                }
                // Say the command has revision 5 and the close fence is 7. The editor closed after
                // this command was produced, so the command is fenced. Revision 0 means unfenced
                // and is never fenced.
                val closeFencedAfterPush = command.revision > 0 && (closedRevisions[key] ?: 0) > command.revision
                // A fenced inexact command is dropped outright. A fenced exact command is still
                // recorded, so the file keeps its exact status after the close.
                if (closeFencedAfterPush && !isExact) continue
                val rec = recordFor(key)
                // Two cases are ignored. One is an older revision, such as 5 arriving after 8 was
                // recorded. The other is an inexact command arriving for a file that already has
                // an exact command.
                if ((command.revision > 0 && rec.revision > command.revision) ||
                    (rec.sentExact && !isExact)
                ) {
                    continue
                }
                val recordRevision = maxOf(rec.revision, command.revision)
                // clangd already holds this entry, so nothing is resent. Only the exact flag and
                // the revision may advance.
                if (rec.sent == entry) {
                    if (isExact && !rec.sentExact) {
                        // The same command is already delivered; record it as
                        // exact and open the gate.
                        files[key] = rec.copy(sentExact = true, revision = recordRevision)
                        if (openLocked(key)) opened += key
                    } else if (recordRevision != rec.revision) {
                        files[key] = rec.copy(revision = recordRevision)
                    }
                    if (closeFencedAfterPush) closeRecordLocked(key)
                    continue
                }
                // A fenced file is left OPEN, with no buffered publish, just as closeRecordLocked
                // would leave it. Under a policy that is not default-gated, a file that is already
                // open stays open when its command changes.
                val preserveOpen =
                    closeFencedAfterPush ||
                        rec.gate == Gate.OPEN && !policy.isDefaultGated()
                // A fresh token makes any timer armed for an earlier command do nothing.
                val token = ++nextTimerToken
                val gate =
                    when {
                        preserveOpen -> Gate.OPEN
                        isExact -> Gate.AWAITING_FRESH_PUBLISH
                        else -> Gate.GATED
                    }
                files[key] =
                    rec.copy(
                        sent = entry,
                        sentExact = isExact,
                        gate = gate,
                        lastStatus = IDLE_STATUS,
                        publishSeenSinceLastStatus = false,
                        buffered = if (closeFencedAfterPush) null else rec.buffered,
                        timerToken = token,
                        revision = recordRevision,
                    )
                failOpenJobs.remove(key)?.cancel()
                if (gate == Gate.AWAITING_FRESH_PUBLISH) {
                    scheduleFailOpenLocked(key, token)
                }
                delta[key.path] = entry
            }
        }
        // The sink is called outside the lock. A failed send is only logged, because the gate
        // bookkeeping above has already been committed. Cancellation is rethrown so that coroutine
        // cancellation still propagates.
        if (delta.isNotEmpty()) {
            try {
                sink.sendCompilationDatabaseChanges(delta)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                thisLogger().warn("Failed to push compilationDatabaseChanges to clangd", e)
            }
        }
        // Listeners are notified outside the lock and after the delta is sent.
        notifyOpened(opened)
    }

    /** Forces a file's gate open. Buffered diagnostics flush immediately. */
    fun forceOpen(key: CxxFileKey) {
        if (disposed) return
        val opened = synchronized(lock) { openLocked(key) }
        if (opened) notifyOpened(listOf(key))
    }

    /** Whether file-facing state for this file is currently gated. */
    fun isGated(key: CxxFileKey): Boolean {
        synchronized(lock) {
            // An unknown file reports the policy's start state without a record being stored.
            return recordFor(key).gate != Gate.OPEN
        }
    }

    /** Last missing-input fact reported for this file. */
    fun hasMissingInputs(key: CxxFileKey): Boolean {
        synchronized(lock) {
            return recordFor(key).missingInputs
        }
    }

    /**
     * Routes a clangd diagnostics publish. While gated, the publish is
     * buffered; once the gate is open, it is filtered and forwarded directly.
     */
    fun onPublishDiagnostics(params: PublishDiagnosticsParams) {
        if (disposed) return
        val key = CxxFileKey.ofUriOrPath(params.uri)
        val fileBecameUnavailable =
            synchronized(lock) {
                val rec = recordFor(key)
                // The flag returned here is true whenever the missing-input fact flips, in either
                // direction. The policy callback runs after the lock is released.
                if (rec.gate == Gate.OPEN) {
                    val missingInputs = showLocked(params)
                    val factChanged = missingInputs != rec.missingInputs
                    if (rec.buffered != null || factChanged) {
                        files[key] = rec.copy(buffered = null, missingInputs = missingInputs)
                    }
                    factChanged
                } else {
                    // Only the latest publish is buffered, and each new one replaces the earlier
                    // one. A publish counts as fresh only while the gate awaits one. This call
                    // stores a record even for a file that had none.
                    files[key] =
                        rec.copy(
                            buffered = params,
                            publishSeenSinceLastStatus =
                                rec.gate == Gate.AWAITING_FRESH_PUBLISH || rec.publishSeenSinceLastStatus,
                        )
                    false
                }
            }
        if (fileBecameUnavailable) policy.onMissingInputsChanged(key)
    }

    /**
     * Routes a file's `textDocument/clangd.fileStatus`. A fresh diagnostics
     * publish followed by `idle` opens an awaiting gate. `idle` without such a
     * publish arms a fail-open timer for an awaiting gate; any non-`idle`
     * status cancels stale timers.
     */
    fun onFileStatus(
        uri: String,
        state: String,
    ) {
        if (disposed) return
        val key = CxxFileKey.ofUriOrPath(uri)
        val openedNow =
            synchronized(lock) {
                // A status for a file with no record is ignored, and no record is created for it.
                val rec = files[key] ?: return
                when {
                    rec.gate == Gate.OPEN -> {
                        false
                    }
                    // A publish arrived since the push and clangd is idle
                    // again: open the gate.
                    rec.gate == Gate.AWAITING_FRESH_PUBLISH && state == IDLE_STATUS &&
                        rec.publishSeenSinceLastStatus -> {
                        openLocked(key)
                    }
                    // A publish must arrive after the latest non-idle status before idle can open
                    // the gate. The new token invalidates any pending timer.
                    state != IDLE_STATUS -> {
                        // Not-yet-idle for this file: any fail-open timer is stale.
                        failOpenJobs.remove(key)?.cancel()
                        files[key] =
                            rec.copy(
                                lastStatus = state,
                                publishSeenSinceLastStatus = false,
                                timerToken = ++nextTimerToken,
                            )
                        false
                    }
                    else -> {
                        // idle → fail-open window: wait, then open if no fresh
                        // publish turned up in the meantime.
                        failOpenJobs.remove(key)?.cancel()
                        // Each idle re-arms the window, so the timeout counts from the most recent
                        // idle.
                        val token = ++nextTimerToken
                        files[key] = rec.copy(lastStatus = IDLE_STATUS, timerToken = token)
                        // Plain GATED files never fail open. Only a forced open or an exact
                        // command opens them.
                        if (rec.gate == Gate.AWAITING_FRESH_PUBLISH) scheduleFailOpenLocked(key, token)
                        false
                    }
                }
            }
        if (openedNow) notifyOpened(listOf(key))
    }

    /**
     * The file's editor closed. A file with an exact command drops to `OPEN`
     * so a later edit re-shows diagnostics; without an exact command the
     * per-file state is dropped.
     */
    fun onFileClosed(key: CxxFileKey, closeRevision: Long = 0) {
        synchronized(lock) {
            // The close fence only rises. A lower or zero revision still closes the record.
            if (closeRevision > (closedRevisions[key] ?: 0)) {
                closedRevisions[key] = closeRevision
            }
            closeRecordLocked(key)
        }
    }

    override fun dispose() {
        // The flag is set first so that entry points checking it stop at once. Cancelling the
        // scope also stops pending fail-open timers.
        disposed = true
        scope.cancel()
        synchronized(lock) {
            files.clear()
            closedRevisions.clear()
            failOpenJobs.clear()
        }
    }

    private enum class Gate { OPEN, GATED, AWAITING_FRESH_PUBLISH }

    /**
     * Per-file gate state, guarded by [lock]. `timerToken` identifies the
     * current status epoch so stale fail-open timers do nothing.
     */
    private data class FileRecord(
        val sent: ClangdCompileCommandEntry?,
        val sentExact: Boolean,
        val gate: Gate,
        val lastStatus: String,
        val publishSeenSinceLastStatus: Boolean,
        val buffered: PublishDiagnosticsParams?,
        val timerToken: Long,
        val missingInputs: Boolean,
        val revision: Long = 0,
    )

    private fun closeRecordLocked(key: CxxFileKey) {
        failOpenJobs.remove(key)?.cancel()
        val rec = files[key] ?: return
        /**
         * An exact file stays known and open, and any buffered publish is discarded. An inexact
         * file is forgotten, so it returns to the policy's start state.
         */
        if (rec.sentExact) {
            files[key] =
                rec.copy(gate = Gate.OPEN, publishSeenSinceLastStatus = false, buffered = null)
        } else {
            files.remove(key)
        }
    }

    /**
     * This does not store the record. Callers must write files[key] for a new record to persist.
     */
    private fun recordFor(key: CxxFileKey): FileRecord =
        files[key] ?: FileRecord(
            sent = null,
            sentExact = false,
            gate = if (policy.startsOpen(key)) Gate.OPEN else Gate.GATED,
            lastStatus = IDLE_STATUS,
            publishSeenSinceLastStatus = false,
            buffered = null,
            timerToken = 0,
            missingInputs = false,
        )

    /** Opens a record's gate, flushing any buffered publish. Idempotent. */
    private fun openLocked(key: CxxFileKey): Boolean {
        val rec = recordFor(key)
        // The timer is cancelled even when the gate is already open, so no stale timer survives.
        failOpenJobs.remove(key)?.cancel()
        if (rec.gate == Gate.OPEN) return false
        val missingInputs =
            rec.buffered?.let { showLocked(it) } ?: rec.missingInputs
        files[key] =
            rec.copy(
                gate = Gate.OPEN,
                publishSeenSinceLastStatus = false,
                buffered = null,
                missingInputs = missingInputs,
            )
        return true
    }

    private fun showLocked(params: PublishDiagnosticsParams): Boolean {
        // Preamble artifacts are stripped first. If the publish reduces to missing-input
        // diagnostics only, the reduced form is forwarded and the result is true.
        val stripped = PreambleArtifactDiagnostics.strip(params)
        val missingInputOnly = MissingInputDiagnostics.reduce(stripped)
        sink.forwardDiagnostics(missingInputOnly ?: stripped)
        return missingInputOnly != null
    }

    /** Arms the post-`idle` fail-open window for the given status epoch. */
    private fun scheduleFailOpenLocked(
        key: CxxFileKey,
        token: Long,
    ) {
        // Without a timer, an awaiting gate opens only on a fresh publish followed by idle, or on
        // forceOpen.
        if (failOpenTimeoutMs <= 0) return
        failOpenJobs[key] =
            scope.launch {
                delay(failOpenTimeoutMs)
                val openedNow =
                    synchronized(lock) {
                        // The state is rechecked under the lock after the delay. The record may
                        // have been removed, the gate opened, the status changed, or the token
                        // superseded.
                        val rec = files[key] ?: return@synchronized false
                        rec.gate == Gate.AWAITING_FRESH_PUBLISH &&
                            rec.lastStatus == IDLE_STATUS &&
                            rec.timerToken == token &&
                            openLocked(key)
                    }
                // Notification happens outside the lock, as on every other open path.
                if (openedNow) notifyOpened(listOf(key))
            }
    }

    private fun notifyOpened(keys: List<CxxFileKey>) {
        for (key in keys) policy.onGateOpened(key)
    }

    companion object {
        const val IDLE_STATUS = "idle"
    }
}
