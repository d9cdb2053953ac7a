/*
 * Backs DialogProvider with no UI at all. Each of its four overrides returns null at once, so no
 * file is created and no function or method name is chosen, and callers go on without waiting for
 * input.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ChunkAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.SmartPsiElementPointer
import javax.swing.Icon
import org.jetbrains.kotlin.psi.KtFile

/** Asks nothing (unit test mode): every question is answered as if cancelled. */
object NoDialogsDialogProvider : DialogProvider {
  /**
   * Suspending only by its signature: null comes back without opening a file or touching the
   * directory.
   */
  override suspend fun newKotlinFileDialog(project: Project, icon: Icon, template: FileTemplate, directory: PsiDirectory, openFileInEditor: Boolean): SmartPsiElementPointer<KtFile>? = null

  override suspend fun newJavaFileDialog(project: Project, template: FileTemplate, directory: PsiDirectory, openFileInEditor: Boolean): SmartPsiElementPointer<PsiJavaFile>? = null

  override fun newKotlinFunctionNameDialog(project: Project, parentAction: ChunkAction): String? = null

  override fun newJavaMethodNameDialog(project: Project, parentAction: ChunkAction): String? = null
}
