/*
 * Registers the Soong Deploy run configuration type, which creates SoongDeployRunConfiguration
 * objects that store their settings in SoongDeployRunConfigurationOptions. Templates are built
 * directly, and configurations made from a template are also flagged as deployable to a device.
 * The type is offered in every project and can be edited while indexing runs.
 */
package com.android.tools.asfp.run.configs

import com.android.tools.idea.execution.common.DeployableToDevice
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import icons.StudioIcons

class SoongDeployRunConfigurationType : SimpleConfigurationType(
  "SoongDeployRunConfiguration",
  "Soong Deploy",
  "Soong Deploy Run Configuration Type",
  NotNullLazyValue.createValue { StudioIcons.DeviceExplorer.VIRTUAL_DEVICE_PHONE }
), DumbAware {
  override fun createTemplateConfiguration(project: Project): SoongDeployRunConfiguration {

    return SoongDeployRunConfiguration(project, this)
  }

  override fun createConfiguration(name: String?, template: RunConfiguration) =
    (super.createConfiguration(name, template) as SoongDeployRunConfiguration).also {
      // Only configurations made from a template get this flag, so the template from
      // createTemplateConfiguration does not.
      it.putUserData(DeployableToDevice.KEY, true)
    }

  // This class extends SoongRunConfigurationOptions, so stored options also pass the cast in
  // SoongRunConfigurationBase.settings.
  override fun getOptionsClass(): Class<out BaseState> {
    return  SoongDeployRunConfigurationOptions::class.java
  }

  override fun isEditableInDumbMode(): Boolean {
    return true
  }

  override fun isApplicable(project: Project): Boolean {
    return true
  }

}
