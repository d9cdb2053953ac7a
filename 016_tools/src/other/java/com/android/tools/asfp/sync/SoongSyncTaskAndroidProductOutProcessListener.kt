package com.android.tools.asfp.sync

import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key
import java.nio.file.Path

/** A [ProcessListener] that records the first ANDROID_PRODUCT_OUT reported on stdout in [task] and prints it into [console]. */
class SoongSyncTaskAndroidProductOutProcessListener(private val task: SoongSyncTask, private val console: SoongSyncConsoleView) : ProcessListener {
  val androidProductOutPrefix = "ANDROID_PRODUCT_OUT="

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    // Trimming drops the line break, so the prefix check and the parsed path see bare text.
    val message = event.text.trim()

    // Only the first ANDROID_PRODUCT_OUT line is kept, and later ones are ignored.
    if (!isAndroidProductOutSet() && outputType == ProcessOutputType.STDOUT && message.startsWith(androidProductOutPrefix)) {
      task.androidProductOut = Path.of(message.removePrefix(androidProductOutPrefix)).normalize()
      console.print("Found ANDROID_PRODUCT_OUT: ${task.androidProductOut}")
    }
  }

  // androidProductOut is a lateinit property of the task; reading it before assignment throws.
  private fun isAndroidProductOutSet(): Boolean =
    try {
      task.androidProductOut
      true
    } catch (e: UninitializedPropertyAccessException) {
      false
    }
}
