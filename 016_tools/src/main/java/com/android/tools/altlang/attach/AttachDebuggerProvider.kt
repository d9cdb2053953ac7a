/*
 * Declares a project-level extension point for a component that attaches a debugger to a process
 * described by ProcessAttachInfo. getProvider returns the first registered extension, or null when
 * none is registered.
 */
package com.android.tools.altlang.attach

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface AttachDebuggerProvider {
  companion object {
    internal val EP_NAME: ExtensionPointName<AttachDebuggerProvider> = ExtensionPointName.create("com.android.tools.altlang.attach.attachDebuggerProvider")

    fun getProvider(project: Project): AttachDebuggerProvider? {
      val extensions = EP_NAME.getExtensions(project)
      if (extensions.size > 1) {
        logger<Companion>().warn("Multiple AttachDebuggerProvider extensions found. Choosing one arbitrarily.")
      }
      return extensions.firstOrNull()
    }
  }

  fun attachToProcess(info: ProcessAttachInfo)
}
