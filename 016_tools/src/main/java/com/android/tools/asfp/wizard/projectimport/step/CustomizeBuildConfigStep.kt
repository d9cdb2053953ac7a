/*
 * A wizard step that gathers optional build flags and environment variables into a
 * ProjectImportModel, plus a Soong partial-compile option on internal builds. onEntering builds
 * the panel, and each field is bound to a model property. onProceeding validates the fields and
 * then writes them back to the model. rootPanel is lateinit, so onEntering must run before
 * getComponent or onProceeding.
 */
package com.android.tools.asfp.wizard.projectimport.step

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.asfp.wizard.projectimport.ui.EnvironmentVariablesTextField
import com.android.tools.idea.wizard.model.ModelWizardStep
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.UiUtils
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.util.ui.JBUI

import javax.swing.JComponent

internal class CustomizeBuildConfigStep(model: ProjectImportModel) :
  ModelWizardStep<ProjectImportModel>(model, "Customize Build Config") {

  private lateinit var rootPanel: DialogPanel

  override fun onEntering() {
    // The panel is rebuilt every time the step is entered.
    rootPanel = createRootPanel().apply { border = JBUI.Borders.empty(12) }
  }

  override fun onProceeding() {
    // Any validation error throws IllegalStateException, so the model is written only when all
    // fields are valid.
    check(rootPanel.validateAll().isEmpty()) { "Wizard dialog contains invalid fields" }
    rootPanel.apply()
  }

  override fun getComponent(): JComponent = rootPanel

  private fun createRootPanel(): DialogPanel = panel {
    group("Customize Build Config") {
      buildFlags()
      environmentVars()
      // When the app is not internal the checkbox is absent, so this step never changes
      // shouldUseSoongPartialCompile.
      if (AsfpApplicationManager.getInstance().isInternal) {
        separator()
        soongPartialCompile()
      }
    }.resizableRow()
  }

  /**
   * Splitting on whitespace and dropping blank entries turns "  -j8   foo " into ["-j8", "foo"].
   * Loading the model joins the list back with single spaces.
   */
  private fun Panel.buildFlags() {
    row("Build flags:") {
      textField()
        .align(AlignX.FILL)
        .applyToComponent { emptyText.text = "Optional" }
        .bind(
          { it.text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() } },
          { comp, it -> comp.text = it.joinToString(separator = " ") },
          model::buildFlags.toMutableProperty()
        )
    }
  }

  /**
   * The field converts between its text and a variable map through envVars and updateUserVars.
   */
  private fun Panel.environmentVars() {
    row("Environment variables:") {
      cell(EnvironmentVariablesTextField())
        .align(AlignX.FILL)
        .applyToComponent { UiUtils.getEmptyText(this).text = "Optional" }
        .bind(
          { textField -> textField.envVars },
          { textField, envVars -> textField.updateUserVars(envVars) },
          model::environmentVars.toMutableProperty()
        )
    }.rowComment("Semicolon-separated list of vars: KEY1=VAL1; KEY2=VAL2")
  }

  private fun Panel.soongPartialCompile() {
    row {
      checkBox("Enable Soong partial compile")
        .align(AlignX.FILL)
        .bindSelected(model::shouldUseSoongPartialCompile)
    }.rowComment("Try this new feature for faster incremental builds! More information: <a href='https://docs.internal.example/soong-partial-compile.md'>docs.internal.example/soong-partial-compile</a>.")
  }
}
