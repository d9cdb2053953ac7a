// Stand-in for the IntelliJ Platform's com.intellij.testIntegration.createTest.CreateTestUtils: the test source roots
// for a module's tests, and the default one.
package com.intellij.testIntegration.createTest

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory

object CreateTestUtils {
  /**
   * The test source roots of [module] and of the modules beside it (the source sets of one project: `app.main` and
   * `app.test`): the roots of type `java-test`, and the roots of a `test` source set.
   */
  @JvmStatic fun computeTestRoots(module: Module): List<VirtualFile> {
    val holder = module.name.substringBeforeLast('.')
    val model = com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(module.project).currentSnapshot
    return model.entities(com.intellij.platform.workspace.jps.entities.ModuleEntity::class.java)
      .filter { it.name == module.name || it.name.substringBeforeLast('.') == holder }
      .flatMap { entity ->
        entity.contentRoots.asSequence().flatMap { it.sourceRoots.asSequence() }
          .filter { it.rootTypeId.name == "java-test" || entity.name.endsWith(".test") || entity.name.endsWith(".unitTest") }
      }
      .mapNotNull { com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByNioFile(it.url.toPath()) }
      .toList()
  }

  /** The first of [roots] that holds one of [directories], else the first root. */
  @JvmStatic fun chooseDefaultDirectory(project: Project, module: Module, directories: Array<PsiDirectory>, roots: List<VirtualFile>): PsiDirectory? {
    val manager = com.intellij.psi.PsiManager.getInstance(project)
    val root = roots.firstOrNull { root -> directories.any { it.virtualFile.path.startsWith(root.path) } } ?: roots.firstOrNull()
    return root?.let { manager.findDirectory(it) }
  }
}
