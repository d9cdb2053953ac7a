// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.ModuleUtilCore: the module a file belongs to, the
// one of the deepest content root of the workspace model holding it.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.psi.PsiElement

object ModuleUtilCore {
  /** The module a file is attached to by hand (a light file that lies in no module's folder). */
  @JvmField val KEY_MODULE: com.intellij.openapi.util.Key<Module> = com.intellij.openapi.util.Key.create("Module")

  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? {
    val path = runCatching { file.toNioPath().toAbsolutePath().normalize() }.getOrNull() ?: return null
    val owner = WorkspaceModel.getInstance(project).currentSnapshot.entities(ModuleEntity::class.java)
      .flatMap { entity -> entity.contentRoots.asSequence().map { entity.name to it.url.toPath().toAbsolutePath().normalize() } }
      .filter { (_, root) -> path.startsWith(root) }
      .maxByOrNull { (_, root) -> root.nameCount }?.first ?: return null
    return ModuleManager.getInstance(project).findModuleByName(owner)
  }

  /** The module of [file]'s virtual file. */
  @JvmStatic
  fun findModuleForFile(file: com.intellij.psi.PsiFile): Module? = file.virtualFile?.let { findModuleForFile(it, file.project) }

  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? =
    ((element as? com.intellij.psi.PsiDirectory)?.virtualFile ?: element.containingFile?.virtualFile)?.let { findModuleForFile(it, element.project) }
}
