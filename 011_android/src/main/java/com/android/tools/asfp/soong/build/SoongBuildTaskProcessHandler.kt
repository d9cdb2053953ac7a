/*
 * Process handler for build tasks, with all behaviour inherited from SoongTaskProcessHandler.
 */
package com.android.tools.asfp.soong.build

import com.intellij.execution.process.ProcessListener

class SoongBuildTaskProcessHandler(
  task: SoongBuildTask,
  processListeners: List<ProcessListener> = emptyList(),
) : SoongTaskProcessHandler(task, processListeners)
