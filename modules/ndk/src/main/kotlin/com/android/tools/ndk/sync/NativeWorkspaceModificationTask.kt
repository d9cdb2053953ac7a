package com.android.tools.ndk.sync

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

/**
 * Applies the [modifiers] of one import to the project's native workspace together: each fills its module, then the
 * compilers are asked for their settings and the whole is committed, with the module roots updated.
 */
class NativeWorkspaceModificationTask(
  private val project: Project,
  private val modelsProvider: IdeModifiableModelsProvider,
  private val modifiers: List<NativeWorkspaceModifier>,
) {
  fun queue() {
    val workspace = NativeWorkspaceImpl(project, modelsProvider)
    try {
      for (modifier in modifiers) {
        workspace.setModule(modifier.getModule())
        modifier.modify(workspace)
        log.info("Native sync of ${modifier.getModule()}: ${workspace.getStatsForCurrentModule().let {
          "${it.cSourceFileCount} C and ${it.cppSourceFileCount} C++ files, ${it.cidrConfigurationCount} configurations"
        }}")
      }
      workspace.preCommit(Indicator())
      workspace.commit()
    } finally {
      workspace.dispose()
    }
  }

  private class Indicator : ProgressIndicator {
    override var text: String? = null
    override var text2: String? = null
    override var fraction: Double = 0.0
    override var isCanceled: Boolean = false

    override fun cancel() {
      isCanceled = true
    }
  }

  private companion object {
    val log = Logger.getInstance(NativeWorkspaceModificationTask::class.java)
  }
}
