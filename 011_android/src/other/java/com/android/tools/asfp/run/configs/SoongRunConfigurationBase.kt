/*
 * Gives Soong run configurations a typed view of their saved options and project settings. Every
 * read goes through settings, which casts the stored options. Environment reads and writes pass
 * through an EnvironmentVariables value and copy maps both ways. commandEnvironment then merges
 * the project variables, when inheritance is on, with the user ones: inherited {A=1,B=2} and user
 * {B=3} give {A=1,B=3}.
 */
package com.android.tools.asfp.run.configs

import com.android.tools.asfp.project.getAndroidBuildTop
import com.android.tools.asfp.project.getAsfpConfig
import com.android.tools.asfp.project.getAsfpEnvironmentVariables
import com.android.tools.asfp.run.env.EnvironmentVariables
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.openapi.project.Project

abstract class SoongRunConfigurationBase(
  project: Project,
  factory: ConfigurationFactory,
  name: String
) : LocatableConfigurationBase<SoongRunConfigurationOptions>(project, factory, name) {
  /**
   * This cast throws unless the factory's options class extends SoongRunConfigurationOptions.
   */
  private val settings : SoongRunConfigurationOptions
    get() = options as SoongRunConfigurationOptions

  val workingDirectory: String
    get() = project.getAndroidBuildTop()

  /**
   * This is null when the config is missing or lunch is null or blank, so "" and "  " both become
   * null.
   */
  val projectLunchTarget: String?
    get() = project.getAsfpConfig()?.lunch.takeUnless { it.isNullOrBlank() }

  /**
   * Both the getter and the setter copy the map, so callers never share the map held in the stored
   * options.
   */
  private var userEnvironmentVariables: Map<String, String>
    get() = settings.userEnvironmentVariables.toMutableMap()
    set(value) { settings.userEnvironmentVariables = value.toMutableMap() }
  private var shouldInheritEnvFromConfig: Boolean
    get() = settings.shouldInheritEnvFromConfig
    set(value) { settings.shouldInheritEnvFromConfig = value }

  /**
   * Each read builds a new value, so changing the result does not change the configuration until
   * it is assigned back.
   */
  var environmentVariables: EnvironmentVariables
    get() = EnvironmentVariables(userEnvironmentVariables, shouldInheritEnvFromConfig)
    set(value) {
      userEnvironmentVariables = value.vars.toMutableMap()
      shouldInheritEnvFromConfig = value.shouldInheritFromConfig
    }

  // User variables override those inherited from the project config.
  val commandEnvironment : Map<String, String>
    get() = with(environmentVariables) {
      (if (shouldInheritFromConfig) project.getAsfpEnvironmentVariables() else emptyMap()) + vars
    }

}
