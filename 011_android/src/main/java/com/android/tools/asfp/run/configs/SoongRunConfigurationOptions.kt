/*
 * Holds the saved options shared by Soong run configurations: user environment variables in
 * insertion order, and whether to inherit project ones.
 */
package com.android.tools.asfp.run.configs

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

open class SoongRunConfigurationOptions : LocatableRunConfigurationOptions() {
  var userEnvironmentVariables by linkedMap<String, String>()
  /**
   * Inheritance defaults to on for new configurations.
   */
  var shouldInheritEnvFromConfig by property(true)
}
