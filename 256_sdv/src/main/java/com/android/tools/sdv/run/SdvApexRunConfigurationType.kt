/*
 * Registers the SDV APEX Deploy run configuration type with its id, name, description and phone
 * icon. It uses SdvApexRunConfigurationOptions as the stored state class. Configurations come from
 * an SdvApexRunConfiguration template. The type applies to every project and stays usable and
 * editable while indexing runs.
 */
package com.android.tools.sdv.run

import com.android.tools.idea.execution.common.DeployableToDevice
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import icons.StudioIcons

class SdvApexRunConfigurationType :
  SimpleConfigurationType(
    ID,
    NAME,
    DESCRIPTION,
    NotNullLazyValue.createValue { StudioIcons.DeviceExplorer.VIRTUAL_DEVICE_PHONE },
  ),
  DumbAware {

  companion object {
    const val ID = "SdvApexRunConfiguration"
    const val NAME = "SDV APEX Deploy"
    const val DESCRIPTION = "SDV APEX Deploy Run Configuration Type"
  }

  override fun createTemplateConfiguration(project: Project) =
    SdvApexRunConfiguration(project, this)

  override fun createConfiguration(name: String?, template: RunConfiguration): RunConfiguration {
    // Configurations copied from the template get the device-deploy flag set again. Configurations
    // of any other class are returned unchanged.
    val config = super.createConfiguration(name, template)
    if (config is SdvApexRunConfiguration) {
      config.putUserData(DeployableToDevice.KEY, true)
    }
    return config
  }

  override fun getOptionsClass(): Class<out BaseState> = SdvApexRunConfigurationOptions::class.java

  override fun isEditableInDumbMode(): Boolean = true

  override fun isApplicable(project: Project): Boolean = true
}
