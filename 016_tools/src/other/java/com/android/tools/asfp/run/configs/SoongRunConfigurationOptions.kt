/*
 * Holds the persisted environment settings for Soong run configurations: the user's variables, and
 * whether to inherit the project's variables, which is true by default.
 */
package com.android.tools.asfp.run.configs

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

open class SoongRunConfigurationOptions : LocatableRunConfigurationOptions() {
    var userEnvironmentVariables by linkedMap<String, String>()
    var shouldInheritEnvFromConfig by property(true)
}
