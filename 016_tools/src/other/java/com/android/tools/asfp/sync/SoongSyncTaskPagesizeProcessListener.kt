package com.android.tools.asfp.sync

import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key

/** A [ProcessListener] that derives MAX_ARG_STRLEN of [task] from the PAGESIZE reported on stdout and prints it into [console]. */
class SoongSyncTaskPagesizeProcessListener(private val task: SoongSyncTask, private val console: SoongSyncConsoleView) : ProcessListener {
  val pagesizePrefix = "PAGESIZE="

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    // Trimming drops the trailing line break, which would otherwise make toInt() throw.
    val message = event.text.trim()

    if (outputType == ProcessOutputType.STDOUT && message.startsWith(pagesizePrefix)) {
      // MAX_ARG_STRLEN is 32 pages.
      task.maxArgStrlen = message.removePrefix(pagesizePrefix).toInt() * 32
      console.print("Updating MAX_ARG_STRLEN to ${task.maxArgStrlen}")
    }
  }
}
