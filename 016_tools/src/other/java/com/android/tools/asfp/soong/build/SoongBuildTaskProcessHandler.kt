/*
 * Runs a build task's command line and turns how it ended into a result. The listener registered
 * in init checks each output chunk for the ninja failure line and sets hasBuildFailures, which
 * result reads after the process exits.
 */
package com.android.tools.asfp.soong.build

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import kotlin.io.path.readText

class SoongBuildTaskProcessHandler(task: SoongBuildTask) : SoongTaskProcessHandler(task) {
    var hasBuildFailures = false

    init {
        addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                val eventText = event.text.trim()
                if (eventText.contains("ninja failed with: exit status 1")) hasBuildFailures = true
            }
        }, task)
    }

    /**
     * An exit code of 0 is success. Any other code, or none, gives FINISHED_WITH_ERRORS with the
     * error log only if the ninja failure line was seen, and FAILED otherwise.
     */
    override val result: SoongTaskResult
        get() = when (exitCode) {
            0 -> SoongTaskResult(TaskType.BUILD, TaskStatus.SUCCESS)
            else -> if (hasBuildFailures) SoongTaskResult(TaskType.BUILD, TaskStatus.FINISHED_WITH_ERRORS, getErrorLog())
            else SoongTaskResult(TaskType.BUILD, TaskStatus.FAILED)
        }

    /**
     * Reads out/error.log under the working directory; a blank file, or any exception while
     * reading, gives null.
     */
    private fun getErrorLog(): String? = try {
        task.commandLine.workingDirectory?.resolve("out/error.log")?.readText()?.ifBlank { null }
    } catch (_: Exception) { null }
}
