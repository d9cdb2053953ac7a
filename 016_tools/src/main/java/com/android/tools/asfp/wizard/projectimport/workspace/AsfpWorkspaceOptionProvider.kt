/*
 * Extension point through which workspace option providers are registered; each provider returns
 * the options built for a given import model.
 */
package com.android.tools.asfp.wizard.projectimport.workspace

import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.intellij.openapi.extensions.ExtensionPointName

interface AsfpWorkspaceOptionProvider {
  fun getOptions(model: ProjectImportModel): List<AsfpWorkspaceOption>

  companion object {
    val EP_NAME = ExtensionPointName.create<AsfpWorkspaceOptionProvider>(
      "com.google.idea.asfp.workspaceOptionProvider"
    )
  }
}
