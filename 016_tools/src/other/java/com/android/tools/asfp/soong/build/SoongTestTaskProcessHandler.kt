/*
 * Wraps a test task's process and decides its result from the exit code plus two facts pulled from
 * the output. One listener flags a ninja build failure, and the other records the atest logs
 * directory. result checks them in order: exit 0 means success; otherwise a build failure attaches
 * out/error.log, a known logs directory attaches its test_result file, and anything else is a
 * plain failure.
 */
package com.android.tools.asfp.soong.build

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import java.nio.file.Path
import kotlin.io.path.readText

/**
 * The listeners below scan output lines so result can classify a non-zero exit.
 */
class SoongTestTaskProcessHandler(task: SoongTestTask) : SoongTaskProcessHandler(task) {
    var hasBuildFailures = false
    var testLogsDir: Path? = null

    init {
        addProcessListener(
            object : ProcessListener {
                override fun onTextAvailable(
                    event: ProcessEvent,
                    outputType: Key<*>,
                ) {
                    val text = event.text.trim()
                    if (text.contains("ninja failed with: exit status 1")) {
                        hasBuildFailures = true
                    }
                }
            },
            task,
        )

        addProcessListener(
            object : ProcessListener {
                override fun onTextAvailable(
                    event: ProcessEvent,
                    outputType: Key<*>,
                ) {
                    val text = event.text.trim()
                    if (text.contains("Atest results and logs directory:")) {
                        // This keeps the piece between the first and second colon; for example,
                        // "Atest results and logs directory: /tmp/x" gives /tmp/x.
                        testLogsDir = Path.of(text.split(":")[1].trim())
                    }
                }
            },
            task,
        )
    }

    override val result: SoongTaskResult
        get() = when {
            exitCode == 0 -> {
                SoongTaskResult(TaskType.TEST, TaskStatus.SUCCESS)
            }

            hasBuildFailures -> {
                SoongTaskResult(TaskType.TEST, TaskStatus.FINISHED_WITH_ERRORS, error = getErrorLog())
            }

            testLogsDir != null -> {
                SoongTaskResult(TaskType.TEST, TaskStatus.FINISHED_WITH_ERRORS, error = getTestLog(testLogsDir!!))
            }

            else -> {
                SoongTaskResult(TaskType.TEST, TaskStatus.FAILED)
            }
        }

    /**
     * Reads out/error.log under the task's working directory; a missing directory, a read error or
     * blank content all give null, so the result carries no error text.
     */
    private fun getErrorLog() =
        try {
            task.commandLine.workingDirectory
                ?.resolve("out/error.log")
                ?.readText()
                ?.ifBlank { null }
        } catch (e: Exception) {
            null
        }

    /**
     * Follows the same null rules as getErrorLog, applied to the test_result file inside the logs
     * directory.
     */
    private fun getTestLog(dir: Path) =
        try {
            dir
                .resolve("test_result")
                .readText()
                .ifBlank { null }
        } catch (e: Exception) {
            null
        }
}
