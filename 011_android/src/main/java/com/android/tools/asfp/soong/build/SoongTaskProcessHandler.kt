/*
 * Runs a Soong task's command line and decides how it ended. The listener added in init sees every
 * output chunk: it sets a flag when the ninja failure marker appears and passes the text, with its
 * stderr flag, to an error collector. The caller's listeners are added after it, and all of them
 * are registered with the task as their parent disposable. getResult then maps the exit code and
 * that flag to a result, preferring the build's error log over the collected lines when targets
 * failed.
 */
package com.android.tools.asfp.soong.build

import com.intellij.execution.process.ColoredProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key
import java.nio.file.Path
import kotlin.io.path.readText

abstract class SoongTaskProcessHandler(
    task: AbstractSoongTask,
    processListeners: List<ProcessListener> = emptyList(),
) : ColoredProcessHandler(task.commandLine) {
    /**
     * Volatile because it is written from the listener that receives output and may be read by a
     * different thread calling getResult.
     */
    @Volatile
    var hasBuildFailures: Boolean = false
        private set

    protected val taskType = task.taskType
    private val workingDirectory: Path? = task.commandLine.workingDirectory
    private val errorLines = ErrorLineCollector()

    init {
        addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                // Ninja reports this when the build itself ran but some targets failed.
                if (event.text.contains(NINJA_FAILURE_MARKER)) {
                    hasBuildFailures = true
                }
                errorLines.accept(
                    event.text,
                    ProcessOutputType.isStderr(outputType)
                )
            }
        }, task)

        processListeners.forEach {
            addProcessListener(it, task)
        }
    }

    /**
     * Meant for after the process ends; before that getExitCode is null, which never equals 0.
     */
    open fun getResult(): SoongTaskResult {
        val exitCode = getExitCode()

        // The order of checks matters: exit code 0 wins even if the marker was seen, a nonzero
        // code with the marker gives FINISHED_WITH_ERRORS, and any other code goes to the
        // overridable failure path.
        return when {
            exitCode == 0 -> SoongTaskResult(
                type = taskType,
                status = TaskStatus.SUCCESS
            )

            hasBuildFailures -> SoongTaskResult(
                type = taskType,
                status = TaskStatus.FINISHED_WITH_ERRORS,
                error = getBuildErrorLog() ?: errorLines.text()
            )

            else -> getFailureResult()
        }
    }

    /**
     * Subclasses can override this to report a task-specific failure; the default reports the
     * collected error lines.
     */
    protected open fun getFailureResult(): SoongTaskResult {
        return SoongTaskResult(
            type = taskType,
            status = TaskStatus.FAILED,
            error = errorLines.text()
        )
    }

    // Reads the build's error log, returning null if it is missing, blank or unreadable.
    private fun getBuildErrorLog(): String? {
        // A null working directory also yields null here, which makes the caller fall back to the
        // collected error lines.
        return runCatching {
            workingDirectory
                ?.resolve(BUILD_ERROR_LOG_PATH)
                ?.readText()
                ?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }
}
