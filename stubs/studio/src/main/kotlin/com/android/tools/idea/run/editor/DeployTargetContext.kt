// Stand-in for the IDE's com.android.tools.idea.run.editor.DeployTargetContext: where a run goes, chosen in the
// toolbar's device box (this host has none: the provider picks adb's first device).
package com.android.tools.idea.run.editor

class DeployTargetContext {
  val currentDeployTargetProvider: DeployTargetProvider
    @JvmName("currentDeployTargetProviderProperty") get() = DeployTargetProvider()

  /** [currentDeployTargetProvider], in the call form of the IDE's Java class. */
  fun getCurrentDeployTargetProvider(): DeployTargetProvider = currentDeployTargetProvider
}
