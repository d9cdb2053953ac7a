/*
 * Each registered factory builds one provider for a project; DapTargets creates them all lazily
 * from this extension point and then asks them together.
 */
package com.android.altlang.dap.targets

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Creates a project's [DapTargetsProvider] (extension point `com.android.altlang.dap.targetsProviderFactory`). */
interface DapTargetsProviderFactory {
  fun create(project: Project): DapTargetsProvider

  companion object {
    /**
     * The id must match the extension point declared for the plugin.
     */
    val EP_NAME: ExtensionPointName<DapTargetsProviderFactory> = ExtensionPointName.create("com.android.altlang.dap.targetsProviderFactory")
  }
}
