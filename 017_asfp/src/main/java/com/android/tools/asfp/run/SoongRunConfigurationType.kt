/*
 * Registers the Soong run configuration type, which is offered only in projects that
 * AsfpProjectManager reports as ASfP projects. The platform builds the template through
 * createTemplateConfiguration and copies it in createConfiguration. The settings of each
 * configuration are kept in SoongRunConfigurationOptions. The type implements DumbAware and turns
 * on isEditableInDumbMode, so its configurations can be created and edited while indexing runs.
 */
package com.android.tools.asfp.run

import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.run.env.EnvironmentVariablesOptions
import com.android.tools.idea.execution.common.DeployableToDevice
import com.intellij.execution.configurations.LocatableRunConfigurationOptions
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue

/**
 * This class extends the [SimpleConfigurationType] in order to create an extension bind to the ASfP
 * project and open the doors to the needed entry point extensions.
 */
@Suppress("UnstableApiUsage")
class SoongRunConfigurationType : SimpleConfigurationType(
  "SoongRunConfiguration",
  "Soong",
  "Soong Run Configuration Type",
  NotNullLazyValue.createValue { AllIcons.Actions.Execute }
), DumbAware {

  override fun isApplicable(project: Project): Boolean =
    AsfpProjectManager.getInstance(project).isAsfpProject

  override fun createTemplateConfiguration(project: Project): SoongRunConfiguration {
    return SoongRunConfiguration(project, this, "Soong")
  }

  override fun createConfiguration(name: String?, template: RunConfiguration): SoongRunConfiguration {
    // After the superclass copies the template, the new configuration's deployToDevice value is
    // stored as user data under DeployableToDevice.KEY.
    return (super.createConfiguration(name, template) as SoongRunConfiguration).apply {
      putUserData(
        DeployableToDevice.KEY,
        this.deployToDevice
      )
    }
  }

  // This is the persisted state, and each value is declared through a BaseState delegate so the
  // platform can track and serialize it. deployToDevice defaults to true.
  class SoongRunConfigurationOptions : LocatableRunConfigurationOptions() {
    var customLunchTarget: String? by string()
    var environmentVariablesOptions: EnvironmentVariablesOptions by property(
      EnvironmentVariablesOptions()
    )

    var runTarget: String? by string()

    var atestCommandArgs: List<String> by list()

    var handlerId: String? by string()
    var deployToDevice: Boolean by property(true)
  }

  override fun isEditableInDumbMode(): Boolean = true
  // This makes the platform store configuration state as SoongRunConfigurationOptions.
  override fun getOptionsClass(): Class<out BaseState> = SoongRunConfigurationOptions::class.java
}
