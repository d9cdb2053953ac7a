/*
 * Handles an atest process and turns a failed run into a result that carries the test report when
 * one can be found. A listener added at construction scans each output chunk for the logs
 * directory line and records it. getFailureResult later reads the report file from that directory.
 */
package com.android.tools.asfp.soong.build

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import java.nio.file.Path
import kotlin.io.path.readText

class SoongTestTaskProcessHandler(task: SoongTestTask, processListeners: List<ProcessListener> = emptyList()) : SoongTaskProcessHandler(task, processListeners) {

  /**
   * Written by the output listener and read when the failure result is built.
   */
  @Volatile
  var testLogsDir: Path? = null
    private set

  init {
    addProcessListener(object : ProcessListener {
      override fun onTextAvailable(
        event: ProcessEvent,
        outputType: Key<*>
      ) {
        parseVariableFromOutput(event.text, ATEST_LOGS_DIR_MARKER)?.let { testLogsDir = Path.of(it) }
      }
    }, task)
  }

  override fun getFailureResult(): SoongTaskResult {
    val logsDir = testLogsDir ?: return SoongTaskResult(taskType, TaskStatus.FAILED)
    val testLogs = runCatching {
      logsDir.resolve(TEST_RESULT_FILE).readText().takeIf(String::isNotBlank)
    }.getOrNull()

    return SoongTaskResult(taskType, TaskStatus.FINISHED_WITH_ERRORS, testLogs)
  }

  companion object {
    private const val ATEST_LOGS_DIR_MARKER = "Atest results and logs directory:"
    private const val TEST_RESULT_FILE = "test_result"
  }
}
