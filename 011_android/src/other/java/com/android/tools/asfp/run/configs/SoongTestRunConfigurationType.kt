/*
 * Defines the "Soong" run configuration type, whose template is a SoongTestRunConfiguration and
 * whose stored state uses SoongTestRunConfigurationOptions. Being DumbAware and editable in dumb
 * mode keeps it usable during indexing.
 */
package com.android.tools.asfp.run.configs

import com.android.tools.asfp.icons.AsfpIcons
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue

class SoongTestRunConfigurationType internal constructor() :
  SimpleConfigurationType(
    ID,
    "Soong",
    "Soong Run Configuration Type",
    NotNullLazyValue.createValue { AsfpIcons.Logo },
  ),
  DumbAware {
  /** Returns true if creating a new config of this type is enabled for the given project. */
  override fun isApplicable(project: Project) = true

  public override fun createTemplateConfiguration(project: Project): SoongTestRunConfiguration {
    return SoongTestRunConfiguration(project, this)
  }

  override fun isEditableInDumbMode() = true

  // Names the state class the IDE persists for this type, so saved settings map onto these option
  // fields.
  override fun getOptionsClass(): Class<out BaseState> = SoongTestRunConfigurationOptions::class.java

  companion object {
    /**
     * Identifier under which configurations of this type are saved; renaming it would orphan
     * stored configurations.
     */
    internal const val ID = "SoongTestRunConfiguration"
  }
}
