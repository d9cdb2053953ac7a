package com.android.tools.asfp.soong.build

import com.android.tools.asfp.soong.runPrechecks
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * A task related to a Soong environment, run as a process with attached listeners.
 */
abstract class AbstractSoongTask : Disposable {
    abstract val project: Project
    abstract val uuid: UUID
    abstract val parentSync: UUID?
    abstract val taskType: TaskType
    abstract val commandLine: GeneralCommandLine

    /**
     * Kept so cleanUp() and dispose() can destroy the running process.
     */
    private val activeProcess = AtomicReference<SoongTaskProcessHandler?>(null)

    abstract fun createProcessHandler(processListeners: List<ProcessListener>): SoongTaskProcessHandler

    /**
     * Executes the given task and returns its result.
     *
     * This function is blocking.
     */
    fun executeWithListeners(
        processListeners: List<ProcessListener>,
        consoleView: SoongConsoleView?
    ): SoongTaskResult {
        // Clean up any previously attached process.
        cleanUp()

        // Runs before any handler is created or stored.
        runPrechecks()

        val processHandler = createProcessHandler(processListeners)
        // Stored before starting, so a dispose() during waitFor() can destroy this process.
        activeProcess.set(processHandler)

        // Attached before startNotify() so the console sees output from the first line.
        consoleView?.attachToProcess(processHandler)
        processHandler.startNotify()

        // Wait until the process terminates.
        processHandler.waitFor()
        // Read only after waitFor() returns, once the process has ended.
        return processHandler.result
    }

    override fun dispose() {
        cleanUp()
    }

    private fun cleanUp() {
        // Does nothing when no handler is stored; the reference is cleared either way.
        activeProcess.getAndSet(null)?.destroyProcess()
    }
}
