// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ModuleRootManager: a module's roots and SDK (this
// host gives modules the project's SDK).
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

class ModuleRootManager private constructor(val module: Module) {
  val sdk: Sdk?
    get() = ProjectRootManager.getInstance(module.project).projectSdk

  /** The module's dependencies, walked in order. */
  fun orderEntries(): OrderEnumerator = OrderEnumerator.orderEntries(module)

  /** The module's content roots (from the project's workspace model). */
  fun getContentRoots(): Array<com.intellij.openapi.vfs.VirtualFile> =
    contentRootEntities().mapNotNull { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByNioFile(it.path) }.toTypedArray()

  /** The module's source roots of [rootType] (Java sources or test sources). */
  fun getSourceRoots(rootType: org.jetbrains.jps.model.module.JpsModuleSourceRootType<*>): List<com.intellij.openapi.vfs.VirtualFile> {
    val typeId = (rootType as? org.jetbrains.jps.model.java.JavaSourceRootType)?.typeId ?: return emptyList()
    return contentRootEntities().flatMap { it.sourceRoots }.filter { it.rootTypeId.name == typeId }
      .mapNotNull { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByNioFile(it.url.toPath()) }
  }

  private fun contentRootEntities() = com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(module.project).currentSnapshot
    .entities(com.intellij.platform.workspace.jps.entities.ModuleEntity::class.java).filter { it.name == module.name }
    .flatMap { it.contentRoots.asSequence() }.toList()

  companion object {
    @JvmStatic fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}
