/*
 * Contract for one workspace choice in the import wizard: it supplies labels and a form, validates
 * the form, then writes its values into the model.
 */
package com.android.tools.asfp.wizard.projectimport.workspace

import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

interface AsfpWorkspaceOption {
  val id: String
  val title: String
  val description: String
  val uiComponent: DialogPanel

  fun validateAll(): List<ValidationInfo>

  fun applyToModel(model: ProjectImportModel, parentComponent: JComponent)

  /**
   * Optional hook; by default it does nothing.
   */
  fun onProceeding() {
  }
}
