package com.android.tools.asfp.run

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.run.env.EnvironmentVariablesOptions
import com.android.tools.idea.execution.common.DeployableToDevice
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationOptions
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import icons.StudioIcons

/**
 * @see [DumbAware] for [FlashDeviceRunConfiguration] actions available during indexing.
 * @see [isApplicable] The factory type is only applicable to internal Android users.
 */
class FlashDeviceRunConfigurationType : SimpleConfigurationType("FlashDeviceRunConfiguration", "Flash Device", "Flash Device Run Configuration Type",
    NotNullLazyValue.createValue { StudioIcons.DeviceExplorer.VIRTUAL_DEVICE_PHONE }), DumbAware {
    // "Flash Device" is the name given to configurations created from this template.
    override fun createTemplateConfiguration(project: Project) = FlashDeviceRunConfiguration(project, this, "Flash Device")

    // We should run to any physical device. This user data marks the configuration as deployable to a device.
    override fun createConfiguration(name: String?, template: RunConfiguration): FlashDeviceRunConfiguration {
        // The flag is set on every configuration created here, rather than on the template.
        return (super.createConfiguration(name, template) as FlashDeviceRunConfiguration).apply { putUserData(DeployableToDevice.KEY, true) }
    }

    // Configurations of this type persist their settings through this options class, so every
    // field to be saved must be declared there.
    override fun getOptionsClass(): Class<out BaseState> = FlashDeviceRunConfigurationOptions::class.java

    // This matches DumbAware, so the configuration stays editable while indexing runs.
    override fun isEditableInDumbMode(): Boolean = true

    /**
     * The factory type is only applicable to internal Android users.
     */
    override fun isApplicable(project: Project): Boolean {
        // This depends only on the application-wide internal flag and ignores the project, so
        // every project gets the same answer.
        return AsfpApplicationManager.getInstance().isInternal
    }

    /**
     * Holds the state of the [FlashDeviceRunConfiguration] component.
     */
    class FlashDeviceRunConfigurationOptions: RunConfigurationOptions() {

        /**
         * The lunch target to build the project targeting a phone instance.
         */
        var customLunchTarget: String? by string()

        /**
         * Any user set environment variables for the flash command.
         */
        var environmentVariablesOptions: EnvironmentVariablesOptions by property(EnvironmentVariablesOptions())

        /**
         * The flash method used for the flash command.
         */
        var flashMethod: String? by string()

        /**
         * The list of make build args used to construct a build target for the `flash()` invocation for `m`.
         */
        var commandArgs: List<String> by list()
    }
}
