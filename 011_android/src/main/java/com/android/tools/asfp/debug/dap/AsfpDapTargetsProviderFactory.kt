/*
 * Supplies DAP target providers, each bound to the project passed to create.
 */
package com.android.tools.asfp.debug.dap

import com.android.altlang.dap.targets.DapTargetsProvider
import com.android.altlang.dap.targets.DapTargetsProviderFactory
import com.intellij.openapi.project.Project

/** Creates [AsfpDapTargetsProvider]. */
class AsfpDapTargetsProviderFactory : DapTargetsProviderFactory {
  /**
   * Builds a fresh provider on every call; no instance is cached.
   */
  override fun create(project: Project): DapTargetsProvider = AsfpDapTargetsProvider(project)
}
