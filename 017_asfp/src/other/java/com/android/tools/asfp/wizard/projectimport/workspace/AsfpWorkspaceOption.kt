/*
 * Describes one selectable workspace option: its identity, display texts, settings panel and
 * validation.
 */
package com.android.tools.asfp.wizard.projectimport.workspace

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo

interface AsfpWorkspaceOption {
  val id: String
  val title: String
  val description: String
  val uiComponent: DialogPanel
  fun validateAll(): List<ValidationInfo>
}
