/*
 * Runs at most one Soong task at a time per project as a coroutine and hands back a Deferred
 * result. Both execute and executeWithoutUI first check the sync manager, which must be idle or
 * running this task's parent sync, and then claim the single active-task slot through onStart. If
 * either check fails, they return an already-completed BUSY result. Shared atomic references hold
 * the running task, its console and its coroutine. executeTaskAsync calls onEnd in its finally
 * block to release the slot, and stop cancels the stored coroutine.
 */
package com.android.tools.asfp.soong.build

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.android.tools.asfp.toolwindow.notifySoongTaskInProgress
import com.android.tools.idea.concurrency.createChildScope
import com.intellij.execution.process.ProcessListener
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

@Service(Service.Level.PROJECT)
class SoongExecutionManager(val project: Project) : Disposable {

    /**
     * Every task coroutine is launched in this named child of the application root scope,
     * registered against this service.
     */
    private val scope = AsfpApplicationManager.getInstance().rootScope.createChildScope(true, CoroutineName("SoongExecutionManager"), this)
    /**
     * Non-null while a task holds the slot; compareAndSet from null in onStart makes the claim
     * exclusive.
     */
    private val activeTask = AtomicReference<AbstractSoongTask>(null)
    private val activeConsole = AtomicReference<SoongConsoleView>(null)
    /**
     * Job of the running task, kept so that stop can cancel it.
     */
    private val activeCoroutine = AtomicReference<Job>(null)

    val isJobInProgress: Boolean
        get() = activeTask.get() != null

    /**
     * A standalone job needs both this manager and the sync manager to be idle.
     */
    fun canStartStandaloneJob(): Boolean =
        !isJobInProgress && !SoongSyncManager.getInstance(project).isJobInProgress

    fun isConsoleActive(name: String): Boolean {
        val console = activeConsole.get() ?: return false
        return console.consoleName == name
    }

    /**
     * The task is registered with Disposer before the claim, so a task that loses the race is
     * still disposed with this service. Returns true only when the slot was empty, and then bumps
     * ActivityTracker so UI actions refresh their enabled state.
     */
    fun onStart(task: AbstractSoongTask, consoleView: SoongConsoleView? = null): Boolean {
        Disposer.register(this, task)
        return activeTask.compareAndSet(null, task).also {
            if (it) {
                activeConsole.set(consoleView)
                ActivityTracker.getInstance().inc()
            }
        }
    }

    /**
     * Only the owning task clears the slot, but the console and coroutine references are cleared
     * on every call.
     */
    fun onEnd(task: AbstractSoongTask): Boolean {
        Disposer.dispose(task)
        activeCoroutine.set(null)
        activeConsole.set(null)
        return activeTask.compareAndSet(task, null).also { if(it) ActivityTracker.getInstance().inc() }
    }

    fun stop() {
        activeCoroutine.get()?.cancel()
    }

    fun execute(
        task: AbstractSoongTask,
        consoleView: SoongConsoleView,
        withProgress: Boolean = true,
        title: String? = null,
        message: String? = null,
        processListeners: List<ProcessListener> = emptyList()
    ): Deferred<SoongTaskResult> {
        val currentSyncManager = SoongSyncManager.getInstance(project)

        // During a sync, only a task whose parentSync is the current sync job may run. onStart
        // comes second so that the slot is not claimed when the sync check fails.
        if ((!currentSyncManager.isJobInProgress || (currentSyncManager.currentSyncJob() == task.parentSync)) && onStart(task, consoleView)) {
            val resultDeferred = scope.async {
                val block: suspend CoroutineScope.() -> SoongTaskResult = {
                    // clear earlier logs from console, if any
                    consoleView.clear()

                    // activate the tab
                    consoleView.activate()
                    message?.let { consoleView.print(message) }
                    executeTaskAsync(this, task, processListeners, consoleView)
                }

                try {
                    // With progress, the block runs under a cancellable background progress
                    // indicator; otherwise it runs directly in this async coroutine.
                    val result = if (withProgress) {
                        withBackgroundProgress(
                            project,
                            title ?: "Soong task",
                            cancellable = true,
                            block
                        )
                    } else block(this)

                    // For example, a FAILED result with a null error prints "Unknown error" and
                    // then "Task failed!".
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
                    // Any other exception becomes a FAILED result carrying the full stack trace,
                    // so callers awaiting the Deferred get a result instead of an exception.
                    consoleView.printErr(e.stackTraceToString())
                    consoleView.printErr("\nFatal error while executing task!")

                    // Enforce SoongTaskResult contract to generate an error instead of letting
                    // an exception propagate
                    SoongTaskResult(task.taskType, TaskStatus.FAILED, e.stackTraceToString())
                }
            }
            // Stored after launch so stop can cancel it.
            activeCoroutine.set(resultDeferred)
            return resultDeferred
        }

        // Refused: the user is notified and the task is never run.
        notifySoongTaskInProgress(project)
        return CompletableDeferred(SoongTaskResult(task.taskType, TaskStatus.BUSY))
    }


    fun executeWithoutUI(
        task: AbstractSoongTask,
        processListeners: List<ProcessListener>
    ): Deferred<SoongTaskResult> {
        val currentSyncManager = SoongSyncManager.getInstance(project)
        // Same gate as execute, but with no console output and no notification on refusal.
        if ((!currentSyncManager.isJobInProgress || (currentSyncManager.currentSyncJob() == task.parentSync)) && onStart(task, null)) {
            val result = scope.async {
                executeTaskAsync(this, task, processListeners, consoleView = null)
            }
            activeCoroutine.set(result)
            return result
        }
        return CompletableDeferred(SoongTaskResult(task.taskType, TaskStatus.BUSY))
    }

    private suspend fun executeTaskAsync(
        coroutineScope: CoroutineScope,
        task: AbstractSoongTask,
        processListeners: List<ProcessListener>,
        consoleView: SoongConsoleView?
    ): SoongTaskResult {
        // supervisorScope waits for the child to finish and does not fail when it throws, so the
        // task's exception surfaces only at await below.
        val result = supervisorScope {
            async {
                task.execute(processListeners, consoleView)
            }
        }
        return try {
            result.await()
        } catch (e: CancellationException) {
            // Cancellation passes through. Other exceptions become FAILED with only the exception
            // message, unlike execute, which records the stack trace.
            throw e
        } catch (e: Exception) {
            // Enforce SoongTaskResult contract to generate an error instead of letting
            // an exception propagate
            SoongTaskResult(task.taskType, TaskStatus.FAILED, e.message)
        } finally {
            // Runs on success, failure and cancellation, so the slot is released whenever the task
            // body ends.
            onEnd(task)
        }
    }

    override fun dispose() {}

    companion object {

        /**
         * Returns the project-level instance of this service.
         */
        @JvmStatic
        fun getInstance(project: Project): SoongExecutionManager {
            return project.service<SoongExecutionManager>()
        }
    }
}
