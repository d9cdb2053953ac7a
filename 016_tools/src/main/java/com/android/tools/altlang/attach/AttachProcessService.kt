/*
 * Defines a project service whose suspending watchForProcess waits for a process by name and
 * yields its attach info or null.
 */
package com.android.tools.altlang.attach

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface AttachProcessService {
  companion object {
    fun getInstance(project: Project): AttachProcessService = project.service<AttachProcessService>()
  }

  suspend fun watchForProcess(processName: String): ProcessAttachInfo?
}
