/*
 * Supplies debugger choices for projects whose project system is AsfpProjectSystem. Every query
 * goes through debuggerContextOf. For a SoongTestRunConfiguration, the answers come from its
 * SoongAndroidDebuggerContext, so the list holds only Java and DAP debuggers. For any other
 * configuration, selection and state are null, and the list is every registered debugger that
 * supports the configuration's project.
 */
package com.android.tools.asfp.debug

import com.android.tools.asfp.projectSystem.AsfpProjectSystem
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.run.editor.AndroidDebuggerInfoProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

@Suppress("UnstableApiUsage")
class SoongAndroidDebuggerInfoProvider : AndroidDebuggerInfoProvider {
  override fun supportsProject(project: Project): Boolean =
    ProjectSystemUtil.getProjectSystem(project) is AsfpProjectSystem

  override fun getAndroidDebuggers(configuration: RunConfiguration): List<AndroidDebugger<*>> {
    val context = debuggerContextOf(configuration)
    // The context's list is returned as is, without the supportsProject filter used below.
    if (context != null) return context.androidDebuggers

    return AndroidDebugger.EP_NAME.extensionList.filter {
      it.supportsProject(configuration.project)
    }
  }

  /**
   * Null for any configuration that is not a SoongTestRunConfiguration.
   */
  override fun getSelectedAndroidDebugger(configuration: RunConfiguration): AndroidDebugger<*>? {
    return debuggerContextOf(configuration)?.androidDebugger
  }

  override fun getSelectedAndroidDebuggerState(
    configuration: RunConfiguration
  ): AndroidDebuggerState? {
    return debuggerContextOf(configuration)?.androidDebuggerState
  }

  private fun debuggerContextOf(configuration: RunConfiguration): SoongAndroidDebuggerContext? {
    // The as? cast yields null for other configuration types, which each caller turns into its
    // fallback.
    return (configuration as? SoongTestRunConfiguration)?.androidDebuggerContext
  }
}
