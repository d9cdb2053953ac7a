// Stand-in for the IntelliJ Platform's com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider:
// the IDE's modules and their root models while an import changes them.
package com.intellij.openapi.externalSystem.service.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.vfs.VirtualFile

interface IdeModifiableModelsProvider {
  fun findIdeModule(ideModuleName: String): Module?

  fun getModifiableRootModel(module: Module): ModifiableRootModel

  fun getSourceRoots(module: Module): Array<VirtualFile>
}
