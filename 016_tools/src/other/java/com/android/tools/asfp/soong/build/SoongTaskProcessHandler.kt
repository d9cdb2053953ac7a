/*
 * Starts a Soong task's command line with colored output; subclasses supply its outcome through
 * result.
 */
package com.android.tools.asfp.soong.build

import com.intellij.execution.process.ColoredProcessHandler

abstract class SoongTaskProcessHandler(val task: AbstractSoongTask) : ColoredProcessHandler(task.commandLine) {
    abstract val result: SoongTaskResult
}
