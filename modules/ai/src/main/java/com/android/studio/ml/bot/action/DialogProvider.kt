package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ChunkAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.SmartPsiElementPointer
import javax.swing.Icon
import org.jetbrains.kotlin.psi.KtFile

/** The questions an insertion asks the user: a new file's name, or the name of a function to wrap loose code in. */
interface DialogProvider {
  /** A new Kotlin file made from [template] in [directory] under the name the user gives; null if cancelled. */
  suspend fun newKotlinFileDialog(project: Project, icon: Icon, template: FileTemplate, directory: PsiDirectory, openFileInEditor: Boolean): SmartPsiElementPointer<KtFile>?

  /** A new Java file made from [template] in [directory] under the name the user gives; null if cancelled. */
  suspend fun newJavaFileDialog(project: Project, template: FileTemplate, directory: PsiDirectory, openFileInEditor: Boolean): SmartPsiElementPointer<PsiJavaFile>?

  /** The name of a new Kotlin function; null if cancelled. */
  fun newKotlinFunctionNameDialog(project: Project, parentAction: ChunkAction): String?

  /** The name of a new Java method; null if cancelled. */
  fun newJavaMethodNameDialog(project: Project, parentAction: ChunkAction): String?
}
