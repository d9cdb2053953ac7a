/*
 * Registers the "Soong Deploy" run configuration type, which creates SoongDeployRunConfiguration
 * instances whose settings are stored in SoongDeployRunConfigurationOptions. Configurations made
 * from a template are flagged as deployable to a device, and the type stays usable and editable
 * while the IDE is indexing.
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
import javax.swing.Icon

class SoongDeployRunConfigurationType :
    SimpleConfigurationType(
        "SoongDeployRunConfiguration",
        "Soong Deploy",
        "Soong Deploy Run Configuration Type",
        NotNullLazyValue.createValue<Icon?> { StudioIcons.DeviceExplorer.VIRTUAL_DEVICE_PHONE },
    ),
    DumbAware {
    override fun createTemplateConfiguration(project: Project) =
        SoongDeployRunConfiguration(project, this)

    // Copies the template through the base class, then sets DeployableToDevice.KEY on the copy;
    // the template made by createTemplateConfiguration itself does not get that flag.
    override fun createConfiguration(name: String?, template: RunConfiguration) =
        (super.createConfiguration(name, template) as SoongDeployRunConfiguration).apply {
            putUserData(DeployableToDevice.KEY, true)
        }

    // Names the BaseState class that holds this type's saved options.
    override fun getOptionsClass(): Class<out BaseState?> {
        return SoongDeployRunConfigurationOptions::class.java
    }

    override fun isEditableInDumbMode(): Boolean = true

    override fun isApplicable(project: Project) = true
}
