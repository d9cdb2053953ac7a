/*
 * Registers the "Soong Test" run configuration type. It creates SoongTestRunConfiguration
 * templates whose settings persist through SoongTestRunConfigurationOptions. The type is DumbAware
 * and editable in dumb mode, so its configurations can be made and edited while indexing runs.
 * isApplicable returns true for every project.
 */
package com.android.tools.asfp.run.configs

import com.android.tools.asfp.icons.AsfpIcons
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue

@Suppress("PrivatePropertyName", "DialogTitleCapitalization")
class SoongTestRunConfigurationType : SimpleConfigurationType(
    ID,
    "Soong Test",
    "Soong Test Run Configuration Type",
    NotNullLazyValue.createValue { AsfpIcons.Logo }
), DumbAware {

    companion object {

        private const val ID = "SoongTestRunConfiguration"
    }

    override fun isApplicable(project: Project): Boolean {
        return true
    }

    override fun createTemplateConfiguration(project: Project): SoongTestRunConfiguration {
        return SoongTestRunConfiguration(project, this)
    }

    override fun isEditableInDumbMode(): Boolean {
        return true
    }

    override fun getOptionsClass(): Class<out BaseState> {
        return SoongTestRunConfigurationOptions::class.java
    }
}
