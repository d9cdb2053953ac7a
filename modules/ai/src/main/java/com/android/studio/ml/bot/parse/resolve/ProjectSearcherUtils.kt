/*
 * Looks up a declaration by name by walking every file under the project's content roots and
 * searching each file's PSI tree, all inside one read action. The file list is gathered first;
 * files are then opened lazily, and the search stops at the first match in visiting order.
 */
package com.android.studio.ml.bot.parse.resolve

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement

/** Finds the project's declarations by name. */
object ProjectSearcherUtils {
  /**
   * The first declaration named [name] in the project's source files ([ignoreCase]: any case). With [includeFiles], a
   * file of that name (without its extension) counts as well.
   */
  fun findElement(project: Project, name: String, ignoreCase: Boolean, includeFiles: Boolean = false): PsiNamedElement? =
    runReadAction {
      val files = mutableListOf<VirtualFile>()
      ProjectRootManager.getInstance(project).contentRoots.forEach { root ->
        VfsUtilCore.visitChildrenRecursively(root, object : VirtualFileVisitor<Unit>() {
          override fun visitFile(file: VirtualFile): Boolean {
            // Directories are walked but never matched; returning true descends into them.
            if (!file.isDirectory) files += file
            return true
          }
        })
      }
      val psiManager = PsiManager.getInstance(project)
      // Files with no PSI are skipped; with includeFiles, a file whose name matches is returned
      // before its declarations are checked.
      files.asSequence().mapNotNull { psiManager.findFile(it) }.firstNotNullOfOrNull { file ->
        if (includeFiles && file.name.substringBeforeLast('.').equals(name, ignoreCase)) file as? PsiNamedElement
        else file.declarations().firstOrNull { it.name.equals(name, ignoreCase) }
      }
    }

  /**
   * Walks the tree level by level, so outer declarations come before nested ones; the file itself
   * is dropped.
   */
  private fun PsiFile.declarations(): Sequence<PsiNamedElement> =
    generateSequence(listOf<PsiElement>(this)) { level -> level.flatMap { it.children.toList() }.ifEmpty { null } }
      .flatten()
      .filterIsInstance<PsiNamedElement>()
      .filter { it !is PsiFile }
}
