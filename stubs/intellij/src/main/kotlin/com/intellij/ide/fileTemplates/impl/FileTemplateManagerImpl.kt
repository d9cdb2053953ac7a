// Stand-in for the IntelliJ Platform's com.intellij.ide.fileTemplates.impl.FileTemplateManagerImpl: the template
// manager of a project.
package com.intellij.ide.fileTemplates.impl

import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.openapi.project.Project

class FileTemplateManagerImpl private constructor() : FileTemplateManager() {
  companion object {
    private val instance = FileTemplateManagerImpl()

    @JvmStatic fun getInstanceImpl(project: Project): FileTemplateManagerImpl = instance
  }
}
