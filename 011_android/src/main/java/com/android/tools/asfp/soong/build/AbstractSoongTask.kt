package com.android.tools.asfp.soong.build

import com.android.tools.asfp.soong.runPrechecks
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.Disposable
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Abstract base class for Soong build tasks that can be executed with an optional console view.
 */
abstract class AbstractSoongTask : Disposable {
    
    /**
     * Holds only the handler of the execution currently in progress, so dispose and kill can reach
     * it.
     */
    private val activeProcess = AtomicReference<SoongTaskProcessHandler?>(null)
    
    abstract val taskType: TaskType
    abstract val uuid: UUID
    
    /** Get the command line for this task. */
    abstract val commandLine: GeneralCommandLine
    
    /** Create a process handler for this task to be displayed in a console and monitored for exit. */
    abstract fun createProcessHandler(
        processListeners: List<ProcessListener>
    ): SoongTaskProcessHandler

    /**
     * Execute a command and return the Result. Blocks for completion.
     */
    fun executeWithListeners(
        processListeners: List<ProcessListener> = emptyList(),
        consoleView: SoongConsoleView? = null
    ): SoongTaskResult {
        // Prechecks run before any process is created.
        runPrechecks()

        val processHandler = createProcessHandler(processListeners)
        
        // Track active process
        activeProcess.set(processHandler)

        // The console is attached before startNotify so it receives all of the output.
        consoleView?.attachToProcess(processHandler)

        try {
            processHandler.startNotify()
            processHandler.waitFor()
            return processHandler.getResult()
        } catch (e: Throwable) {
            // On any failure, including interruption of waitFor, the process is destroyed so it
            // does not outlive the call.
            processHandler.destroyProcess()
            throw e
        } finally {
            // Clears the reference only if it still holds this handler, so a newer execution's
            // handler is left alone.
            activeProcess.compareAndSet(processHandler, null)
        }
    }

    override fun dispose() {
        // Unlike kill, this destroys the process whether or not it has finished.
        activeProcess.get()?.destroyProcess()
    }

    /**
     * Kill the running process, but don't dispose of the whole task.
     */
    fun kill() {
        activeProcess.get()?.let {
            if (!it.isProcessTerminated) {
                it.killProcess()
            }
        }
    }
}

internal const val NINJA_FAILURE_MARKER: String = "ninja failed with: exit status 1"
internal const val BUILD_ERROR_LOG_PATH: String = "out/error.log"
internal const val MAX_ERROR_LINES: Int = 50

/** Extracts the value from a Soong output line starting with the given prefix. */
fun parseVariableFromOutput(output: String, prefix: String): String? {
    // Only the first matching line counts. With prefix "FOO=", the line "  FOO= bar " gives "bar",
    // and a blank value gives null.
    return output.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith(prefix) }
        ?.removePrefix(prefix)?.trim()?.takeIf { it.isNotBlank() }
}

// Regex for detecting when the current ninja error ends.
// Matches blank lines and lines starting a new block: "ninja: ", "FAILED: ", "[ 1", "#### " or a timestamp.
internal val ERROR_CONTINUATION_END: Regex = Regex("""^(\s*$|ninja: |FAILED: |\[\s*\d|#### |\d\d:\d\d:\d\d )""")
