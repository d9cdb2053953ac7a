package com.android.tools.asfp.soong.build

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.idea.concurrency.createChildScope
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

/**
 * Runs the project's long-running Soong jobs one at a time from a queue.
 *
 * A new job is accepted when the scheduler is idle, when it is a request and only requests are
 * active, or when it preempts a background load that has nothing queued behind it.
 */
@Service(Service.Level.PROJECT)
class SoongJobScheduler(private val project: Project) : Disposable {
    private val scope = AsfpApplicationManager.getInstance().rootScope.createChildScope(
        true,
        CoroutineName("SoongJobScheduler"),
        this
    )

    private val lock = Any()
    private val queue: ArrayDeque<SoongJob> = ArrayDeque()

    private var current: SoongJob? = null
    private var worker: Job? = null

    /**
     * Test hook: receives the final worker-clearing step of [drain] instead of that step running
     * directly.
     */
    @VisibleForTesting
    internal var onDrainFinallyForTest: ((() -> Unit) -> Unit)? = null

    val running: SoongJob? get() = synchronized(lock) { current }
    /**
     * A running background load is not reported; the first queued job is reported instead, or null
     * if none is queued.
     */
    val busyJob: SoongJob? get() = synchronized(lock) { current?.takeIf { it.kind != Kind.BACKGROUND_LOAD } ?: queue.firstOrNull() }
    val busyWith: String? get() = busyJob?.title

    val isBusy: Boolean @VisibleForTesting get() = synchronized(lock) { current != null || queue.isNotEmpty() }

    fun isRunning(kind: Kind): Boolean = synchronized(lock) { current?.kind == kind }

    fun isQueued(kind: Kind): Boolean = synchronized(lock) { queue.any { it.kind == kind } }

    fun hasActiveJob(predicate: (SoongJob) -> Boolean): Boolean = synchronized(lock) {
        current?.takeIf { predicate(it) } != null || queue.any(predicate)
    }

    fun canSubmit(kind: Kind): Boolean = synchronized(lock) { accepts(kind) }

    /**
     * Checks if the incoming [kind] job can be accepted. If yes, the job can be submitted,
     * otherwise [submit] refuses it.
     */
    private fun accepts(kind: Kind): Boolean {
        val running = current
        val preemptible = yields(running)
        val allRequests =
            (running == null || running.kind == Kind.REQUEST) && queue.all { it.kind == Kind.REQUEST }
        // Examples: idle accepts any kind; a running REQUEST with only REQUESTs queued accepts
        // another REQUEST, which then joins the queued one; a running BACKGROUND_LOAD with an
        // empty queue accepts anything but another BACKGROUND_LOAD; a running SYNC refuses
        // everything.
        return running == null && queue.isEmpty() ||
                kind == Kind.REQUEST && allRequests ||
                kind != Kind.BACKGROUND_LOAD && preemptible
    }

    /** A running background load with nothing queued behind it gives way to a new job. */
    private fun yields(job: SoongJob?): Boolean = job?.kind == Kind.BACKGROUND_LOAD && queue.isEmpty()

    /**
     * Try to queue a new job. A refused submission carries its [Refusal]; a request that finds
     * another request already queued joins that one instead.
     */
    fun submit(
        kind: Kind,
        title: String,
        cancellable: Boolean = true,
        body: suspend JobHandle.() -> Unit
    ): Submission {
        val job: SoongJob?
        val preempt: SoongJob?
        synchronized(lock) {
            // Checked under the lock, so no job is queued after dispose() has cleared the queue.
            if (project.isDisposed) return Submission(null, Refusal.DISPOSED)
            if (!accepts(kind)) return Submission(null, Refusal.BUSY)
            // Another request is already waiting in the queue, return that so both await the
            // same `done`.
            if (kind == Kind.REQUEST) queue.firstOrNull { it.kind == Kind.REQUEST }?.let {
                return Submission(it, null, coalesced = true)
            }

            val cur = current
            // Computed before the new job is queued, because yields() needs an empty queue; once
            // this job is queued, later submits can no longer preempt the same background load.
            preempt = cur?.takeIf { kind != Kind.BACKGROUND_LOAD && yields(it) }
            job = SoongJob(kind, title, cancellable, body).also(queue::addLast)
            if (worker == null) {
                worker = scope.launch(CoroutineName("SoongJobScheduler.worker")) { drain() }
            }
        }
        // Cancelled outside the scheduler lock, since cancel() takes the job's own monitor and may
        // cancel a coroutine.
        preempt?.cancel("Preempted by $title")
        ActivityTracker.getInstance().inc()

        return Submission(job, null, coalesced = false)
    }

    /**
     * [submit] a job and fills the returned [Deferred] with whatever the job returns. An accepted
     * job that was cancelled, or never ran its body, cancels the [Deferred] with a
     * [CancellationException].
     */
    fun <T> submitFor(
        kind: Kind,
        title: String,
        cancellable: Boolean = true,
        body: suspend JobHandle.() -> T,
    ): Pair<Submission, Deferred<T>> {
        val result = CompletableDeferred<T>()
        // Set only when the body returns normally; a thrown failure reaches done through finish()
        // instead.
        var value: Result<T>? = null
        val sub = submit(kind, title, cancellable) { value = Result.success(body()) }

        sub.job?.done?.invokeOnCompletion { cause ->
            when {
                // Checked first, so a cancellation cancels the Deferred rather than completing it
                // exceptionally.
                cause is CancellationException -> result.cancel(cause)
                cause != null -> result.completeExceptionally(cause)
                else ->
                    value?.let { result.complete(it.getOrThrow()) }
                        ?: result.cancel(CancellationException("The job did not run"))
            }
        }

        if (sub.job == null) result.cancel(CancellationException("The job was refused: ${sub.refusal}"))

        return sub to result
    }

    /** Cancels the running job, if any. */
    fun cancelRunning(reason: String = "Stopped") {
        // Cancelled outside the scheduler lock; a job that has just finished ignores the cancel.
        val job = synchronized(lock) { current } ?: return
        job.cancel(reason)
    }

    /**
     * Removes every queued *request* from the queue and cancels it.
     */
    fun dropQueuedRequests(reason: String) {
        val dropped = synchronized(lock) {
            queue.filter { it.kind == Kind.REQUEST }.also { queue.removeAll(it) }
        }
        // Cancelled outside the lock. These jobs are no longer in the queue, so drain never starts
        // them.
        dropped.forEach { it.done.cancel(CancellationException(reason)) }
    }

    private suspend fun drain() {
        // The coroutine running this loop; [worker] is cleared once the loop ends.
        val worker = currentCoroutineContext().job
        try {
            while (true) {
                val item = synchronized(lock) {
                    val next = queue.removeFirstOrNull()
                    if (next == null) {
                        // Identity check: a loop that ended by exception may already have been
                        // replaced by a newer worker, which must not be cleared.
                        if (this.worker === worker) {
                            this.worker = null
                        }
                        return@synchronized null
                    }
                    // False for a job cancelled while queued; it still passes through the finally
                    // below, so its done is cancelled, but no listeners are called.
                    val startable = next.markRunning()
                    if (startable) {
                        current = next
                    }
                    next to startable
                } ?: break
                val (job, startable) = item
                ActivityTracker.getInstance().inc()
                var finishedNormally: Result<Unit>? = null
                try {
                    // A job cancelled before it started gets no listener callbacks.
                    if (startable) {
                        notifyListeners { it.jobStarted(job) }
                    }
                    finishedNormally = runJob(job, startable)
                } finally {
                    synchronized(lock) {
                        job.isRunning = false
                    }

                    // null means this loop itself failed or was cancelled while running the job.
                    val finished = finishedNormally ?: Result.failure(CancellationException("Cancelled"))
                    try {
                        if (startable) {
                            notifyListeners { it.jobFinished(job, finished.isSuccess) }
                        }
                    } finally {
                        // Always done.
                        synchronized(lock) {
                            if (current === job) {
                                current = null
                            }
                            // The loop is ending with an exception, so the next submit starts a new worker.
                            if (finishedNormally == null && this.worker === worker) {
                                this.worker = null
                            }
                        }
                        job.finish(finished)
                        ActivityTracker.getInstance().inc()
                    }
                }
            }
        } finally {
            // Clear the worker unless a newer one replaced it; tests may defer this step.
            val clearWorker: () -> Unit = { synchronized(lock) { if (this.worker === worker) this.worker = null } }
            onDrainFinallyForTest?.invoke(clearWorker) ?: clearWorker()
        }
    }

    private fun notifyListeners(action: (SoongJobListener) -> Unit) {
        // On a disposed project listeners are skipped, but the job is still finished by the
        // caller.
        if (project.isDisposed) return
        // A listener failure is logged and never rethrown, so it cannot stop the loop or leave
        // current set.
        val exception = runCatching { action(project.messageBus.syncPublisher(TOPIC)) }.exceptionOrNull() ?: return
        if (exception is CancellationException || exception is ProcessCanceledException) {
            LOG.debug("SoongJobListener cancelled", exception)
        } else {
            LOG.warn("SoongJobListener failed", exception)
        }
    }

    /**
     * Run [job] in its own coroutine, and say how it ended ([Result.success] / [Result.failure]).
     * A job that was not started, or that left no outcome, ends as cancelled.
     */
    private suspend fun runJob(job: SoongJob, running: Boolean): Result<Unit> {
        if (running) {
            var result: Result<Unit>? = null
            val body =
                scope.launch(CoroutineName("SoongJob ${job.title}"), start = CoroutineStart.UNDISPATCHED) {
                    job.attach(checkNotNull(coroutineContext[Job]))
                    // runCatching also catches CancellationException, so a cancelled body yields a
                    // failure that finish() turns into a cancelled done.
                    result = runCatching { job.body(JobHandle(job)) }
                        .onFailure { error ->
                            if (error !is CancellationException) LOG.warn("Soong job $job failed", error)
                        }
                }
            // If this loop itself is cancelled, join throws, and the caller's finishedNormally
            // stays null.
            body.join()
            // Null when the coroutine ended without recording an outcome; this is reported as
            // cancelled.
            result?.let { return it }
        }

        return Result.failure(CancellationException("Cancelled"))
    }

    override fun dispose() {
        val abandoned = synchronized(lock) {
            (listOfNotNull(current) + queue).also { queue.clear() }
        }
        abandoned.forEach { it.cancel("The project is closing") }
    }

    /**
     * What a queued job is for; [accepts] decides by it which jobs may be submitted.
     */
    enum class Kind { SYNC, REQUEST, STANDALONE_BUILD, BACKGROUND_LOAD, UNLOAD }

    /**
     * Notified as a job starts and ends. Callbacks run synchronously on the notifying coroutine.
     */
    interface SoongJobListener {
        fun jobStarted(job: SoongJob) {}
        fun jobFinished(job: SoongJob, success: Boolean) {}
    }

    class Submission(val job: SoongJob?, val refusal: Refusal?, val coalesced: Boolean = false) {
        val accepted: Boolean get() = job != null

        /**
         * Already complete for all refusals; check [refusal] to tell whether it was rejected. An
         * accepted job's [done] resolves when the job ends.
         */
        val done: Deferred<Unit> get() = job?.done ?: CompletableDeferred(Unit)
    }

    /**
     * Why a [Submission] was rejected: the scheduler was busy, or the project is disposed.
     */
    enum class Refusal { BUSY, DISPOSED }

    class JobHandle(val job: SoongJob)

    class SoongJob(
        val kind: Kind,
        val title: String,
        val cancellable: Boolean,
        internal val body: suspend JobHandle.() -> Unit,
    ) {

        // Completed when the job ends, however it ends.
        internal val done = CompletableDeferred<Unit>()

        // Null until the scheduler launches the job's coroutine; from then on the coroutine
        // carries the cancellation.
        internal var coroutine: Job? = null

        // A cancel asked before the coroutine exists. [attach] applies it, and it stops
        // [markRunning] from starting the job.
        private var pending: CancellationException? = null

        @Volatile var isRunning: Boolean = false
            internal set

        /**
         * Stop this job. A queued job never runs and its [done] is cancelled; a running one has
         * its coroutine cancelled, and a cancel that arrives before the coroutine is attached is
         * parked until [attach].
         */
        fun cancel(reason: String) {
            val cancellation = CancellationException(reason)
            val running: Job?
            val cancelQueued: Boolean
            synchronized(this) {
                when {
                    // Once attached, the coroutine carries the cancellation and done is settled by
                    // the scheduler's finish().
                    coroutine != null -> {
                        running = coroutine
                        cancelQueued = false
                    }
                    // Taken off the queue, but the coroutine is not attached yet.
                    isRunning -> {
                        running = null
                        cancelQueued = false
                        // The first reason wins; later cancels do not overwrite it.
                        if (pending == null) pending = cancellation
                    }
                    // Still queued: it will never start, so release the waiters now.
                    else -> {
                        running = null
                        cancelQueued = true
                        if (pending == null) pending = cancellation
                    }
                }
            }
            running?.cancel(cancellation)
            // Settled outside the monitor; markRunning() then refuses the job because pending is
            // set.
            if (cancelQueued) done.cancel(cancellation)
        }

        /** The scheduler takes the job off the queue and may now launch its coroutine. */
        internal fun markRunning(): Boolean = synchronized(this) {
            // Too late to start if a cancellation beat the queue.
            if (pending != null || done.isCancelled) {
                false
            } else {
                isRunning = true
                true
            }
        }

        internal fun attach(coroutine: Job) {
            val parked: CancellationException?
            synchronized(this) {
                this.coroutine = coroutine
                // pending is read under the same monitor that sets coroutine, so a concurrent
                // cancel() either sees the coroutine or parks its reason before this read.
                parked = pending
            }
            // Apply a cancel that arrived before the coroutine existed.
            parked?.let(coroutine::cancel)
        }

        /**
         * Release whoever awaited this job: [Deferred.await] on a failed [done] rethrows.
         */
        internal fun finish(result: Result<Unit>) {
            result.fold(
                onSuccess = { done.complete(Unit) },
                onFailure = { error ->
                    if (error is CancellationException) {
                        done.cancel(error)
                    } else {
                        done.completeExceptionally(error)
                    }
                },
            )
        }

        override fun toString(): String = "$kind($title)"
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): SoongJobScheduler = project.service()

        /**
         * Published on every [SoongJobListener.jobStarted] / [SoongJobListener.jobFinished].
         */
        @JvmField
        @Topic.ProjectLevel
        val TOPIC: Topic<SoongJobListener> = Topic.create("Soong job lifecycle", SoongJobListener::class.java)

        private val LOG = Logger.getInstance(SoongJobScheduler::class.java)
    }
}
