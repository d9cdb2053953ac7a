/*
 * Watches a build process's standard output for an ANDROID_PRODUCT_OUT= assignment, stores its
 * normalized path in a shared reference the caller can read later, and echoes the path to the step
 * console.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.parseVariableFromOutput
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key
import java.nio.file.Path
import kotlin.jvm.internal.Ref

internal class AndroidProductOutListener(
  private val androidProductOut: Ref.ObjectRef<Path?>,
  private val step: SoongSyncTask.Step,
) : ProcessListener {

  override fun onTextAvailable(
    event: ProcessEvent,
    outputType: Key<*>,
  ) {
    // Once the reference is set, later output is skipped, so the first match wins; stderr text is
    // never parsed.
    if (androidProductOut.element == null && outputType == ProcessOutputType.STDOUT) {
      parseVariableFromOutput(event.text, "ANDROID_PRODUCT_OUT=")?.let {
        androidProductOut.element = Path.of(it).normalize()
        step.console.print("Found ANDROID_PRODUCT_OUT: ${androidProductOut.element}")
      }
    }
  }
}
