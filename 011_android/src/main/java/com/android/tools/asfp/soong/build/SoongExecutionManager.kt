package com.android.tools.asfp.soong.build

import com.android.tools.asfp.debug.dap.SymbolsExecSearchPaths
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.android.tools.asfp.toolwindow.notifySoongTaskInProgress
import com.android.tools.asfp.toolwindow.soongBusyMessage
import com.intellij.execution.process.ProcessListener
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.annotations.VisibleForTesting

/**
 * Runs Soong tasks for a project, one at a time. Call sites submit tasks through [execute] /
 * [executeWithoutUI], which run them as standalone jobs of [SoongJobScheduler]; the task itself
 * runs on [Dispatchers.IO] via [runTask].
 */
@Service(Service.Level.PROJECT)
class SoongExecutionManager(
  val project: Project
) : Disposable {
    private val activeTask: AtomicReference<AbstractSoongTask?> = AtomicReference(null)
    private val activeConsole: AtomicReference<SoongConsoleView?> = AtomicReference(null)
    private val activeCoroutine: AtomicReference<Job?> = AtomicReference(null)

    /**
     * How long [runTask] waits for the task to finish once it ends or is cancelled before it
     * kills it via [AbstractSoongTask.kill]. Mutable so tests can shorten it.
     */
    @VisibleForTesting
    var killGraceMillis: Long = 10_000

    @Volatile var phoniesUnknown: Boolean = false

    override fun dispose() {}

    /**
     * This is false when no console is active.
     */
    fun isConsoleActive(name: String): Boolean = activeConsole.get()?.consoleName == name

    /**
     * Makes [task] the active task unless another one is already running.
     */
    private fun onStart(
        task: AbstractSoongTask,
        consoleView: SoongConsoleView?
    ): Boolean {
        // Only one task can hold the slot. A losing caller changes nothing and gets a BUSY result.
        if (!activeTask.compareAndSet(null, task)) return false
        // This ties the task's lifetime to the manager's, so disposing the manager also disposes a
        // running task.
        Disposer.register(this, task)
        activeConsole.set(consoleView)
        ActivityTracker.getInstance().inc()
        return true
    }

    /**
     * Always disposes [task]; resets the manager's state only if [task] is still the active one.
     */
    private fun onEnd(task: AbstractSoongTask) {
        Disposer.dispose(task)
        // A repeated call, or a call for a task that is no longer active, must not clear the state
        // of a newer task.
        if (activeTask.get() != task) return

        activeCoroutine.set(null)
        activeConsole.set(null)
        // activeTask is cleared last, so `onStart` cannot claim the slot until the coroutine and
        // console references are reset.
        activeTask.set(null)
        ActivityTracker.getInstance().inc()
    }

    fun stop() {
        // This does nothing when no task is running.
        activeCoroutine.get()?.cancel()
    }

    fun execute(
      task: AbstractSoongTask,
      consoleView: SoongConsoleView,
      title: String,
      message: String? = null,
      processListeners: List<ProcessListener> = emptyList()
    ): Deferred<SoongTaskResult> = asStandaloneJob(task, title) { job ->
        consoleView.clear()
        run(task, job, consoleView, true, title, message, processListeners)
    }

    /**
     * Runs [task] as a standalone job like [execute], but without a console or progress
     * indicator, and without a notification when another task is in progress.
     */
    fun executeWithoutUI(
      task: AbstractSoongTask,
      processListeners: List<ProcessListener>
    ): Deferred<SoongTaskResult> = asStandaloneJob(task, "Soong task", notify = false) { job ->
        run(task, job, null, true, null, null, processListeners)
    }

    suspend fun run(
      task: AbstractSoongTask,
      job: SoongJobScheduler.JobHandle,
      consoleView: SoongConsoleView?,
      withProgress: Boolean = true,
      title: String? = null,
      message: String? = null,
      processListeners: List<ProcessListener> = emptyList()
    ): SoongTaskResult {
        // mayRun is checked first, so a handle whose job is not running never claims the active
        // slot.
        if (mayRun(task, job) && onStart(task, consoleView)) {
            return try {
                coroutineScope {
                    // Recording this job lets `stop` cancel the whole run, including `runTask`.
                    activeCoroutine.set(coroutineContext.job)
                    if (consoleView == null) runTask(task, processListeners, null)
                    else runInConsole(task, consoleView, withProgress, title, message, processListeners)
                }
            } finally {
                onEnd(task)
            }
        }
        // The in-progress notification is shown only for console runs.
        if (consoleView != null) notifySoongTaskInProgress(project)
        return busy(task)
    }

    private suspend fun runInConsole(
      task: AbstractSoongTask,
      consoleView: SoongConsoleView,
      withProgress: Boolean,
      title: String?,
      message: String?,
      processListeners: List<ProcessListener>
    ): SoongTaskResult {
        val inConsole = suspend {
            consoleView.activate()
            message?.let { consoleView.print(it) }
            runTask(task, processListeners, consoleView)
        }
        return try {
            val result = if (withProgress) {
                withBackgroundProgress(project, title ?: "Soong task", cancellable = true) { inConsole() }
            } else {
                inConsole()
            }

            when (result.status) {
                TaskStatus.SUCCESS -> consoleView.print("\nTask successful!")
                TaskStatus.CANCELLED -> consoleView.printErr("\nTask cancelled!")
                else -> {
                    consoleView.printErr(result.error ?: "Unknown error")
                    consoleView.printErr("\nTask failed!")
                }
            }

            result
        } catch (e: CancellationException) {
            consoleView.printErr("\nTask cancelled!")
            throw e
        } catch (e: Exception) {
            consoleView.printErr(e.stackTraceToString())
            consoleView.printErr("\nFatal error while executing task!")
            // Unlike the message-only results elsewhere, this result carries the full stack trace.
            SoongTaskResult(task.taskType, TaskStatus.FAILED, e.stackTraceToString())
        }
    }

    private fun mayRun(
      task: AbstractSoongTask,
      job: SoongJobScheduler.JobHandle
    ): Boolean {
        // A handle whose job is not running is logged as an error, and `run` answers BUSY.
        if (job.job.isRunning) return true
        LOG.error("${task.taskType} task submitted with the handle of ${job.job}, which isn't running")
        return false
    }

    private fun busy(task: AbstractSoongTask) =
        SoongTaskResult(task.taskType, TaskStatus.BUSY, soongBusyMessage(project))

    /**
     * Submits [run] as a [SoongJobScheduler.Kind.STANDALONE_BUILD] job. Exceptions other than
     * cancellation become a FAILED result. If the scheduler hands back no job, shows the
     * in-progress notification (when [notify]) and returns a completed BUSY result.
     * Cancelling the returned result cancels the job.
     */
    private fun asStandaloneJob(
      task: AbstractSoongTask,
      title: String,
      notify: Boolean = true,
      run: suspend (SoongJobScheduler.JobHandle) -> SoongTaskResult
    ): Deferred<SoongTaskResult> {
        val (submission, result) = SoongJobScheduler.getInstance(project).submitFor(
            SoongJobScheduler.Kind.STANDALONE_BUILD,
            title
        ) {
            try {
                run(this)
            } catch (e: CancellationException) {
                throw e // CancellationExceptions are NOT allowed to continue in the current context
            } catch (e: Exception) {
                SoongTaskResult(task.taskType, TaskStatus.FAILED, e.message)
            }
        }

        val job = submission.job
        if (job == null) {
            if (notify) notifySoongTaskInProgress(project)
            // An already completed BUSY deferred lets callers await it like any other result.
            return CompletableDeferred(busy(task))
        }

        result.invokeOnCompletion {
            // This fires on every completion, but the job is cancelled only when the result itself
            // was cancelled.
            if (result.isCancelled) job.cancel("Cancelled")
        }

        return result
    }

    /**
     * Structured runner for a Soong task. Saves all documents, then runs [task] on
     * [Dispatchers.IO] via `async` and awaits it; its scope is tied to the caller so cancelling
     * the caller cancels [task].
     *
     * Once the await ends, [onEnd] runs and then, `NonCancellable`, the task gets up to
     * [killGraceMillis] to finish before it is killed via [AbstractSoongTask.kill].
     */
    private suspend fun runTask(
      task: AbstractSoongTask,
      processListeners: List<ProcessListener>,
      consoleView: SoongConsoleView?
    ): SoongTaskResult = coroutineScope {
        // Saving and running happen inside `res`, so cancelling the scope cancels both. Saving
        // first lets the task see unsaved editor changes.
        val res = async(Dispatchers.IO) {
            try {
                edtWriteAction { FileDocumentManager.getInstance().saveAllDocuments() }
                task.executeWithListeners(processListeners, consoleView)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SoongTaskResult(task.taskType, TaskStatus.FAILED, e.message)
            }
        }
        try {
            val result = res.await()
            // Forget cached symbol search paths after a build.
            if (task is SoongBuildTask) SymbolsExecSearchPaths.invalidate()
            result
        } finally {
            // This frees the manager before the grace wait, so a new task can be accepted while
            // this one is still stopping. The later call from `run` then finds another task or
            // none active and only disposes.
            onEnd(task)
            // Wait for the process to exit, killing it if it outlives the grace period.
            withContext(NonCancellable) {
                // If `res` has not finished within killGraceMillis, `withTimeoutOrNull` returns
                // null, because `join` returns Unit. With the default 10_000 the message reads "10
                // s". Values below 1000 print "0 s".
                if (withTimeoutOrNull(killGraceMillis) { res.join() } == null) {
                    consoleView?.printErr("\nm did not stop after ${killGraceMillis / 1000} s; killing it.")
                    task.kill()
                    res.join()
                }
            }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(SoongExecutionManager::class.java)

        @JvmStatic
        fun getInstance(project: Project): SoongExecutionManager = project.service<SoongExecutionManager>()
    }
}

fun goalsFor(manager: SoongExecutionManager, targets: Collection<String>): List<BuildGoal> =
  BuildGoals.of(targets, !manager.phoniesUnknown)

/**
 * The chunk limit is 1024 * 128 - 14 = 131058. A goal is checked as a path under buildTop. The
 * last callback sets phoniesUnknown, which flips the flag goalsFor passes on.
 */
suspend fun buildInChunks(
  manager: SoongExecutionManager,
  buildTop: Path,
  goals: List<BuildGoal>,
  build: suspend (chunk: List<BuildGoal>, listener: BuildGoalsListener) -> TaskStatus,
  onBuilt: suspend (chunk: List<BuildGoal>, status: TaskStatus) -> Unit = { _, _ -> },
): TaskStatus =
  BuildGoals.buildInChunks(
    goals,
    1024 * 128 - 14,
    build,
    onBuilt,
    { goal: String -> Files.exists(buildTop.resolve(goal)) },
    { manager.phoniesUnknown = true },
  )
