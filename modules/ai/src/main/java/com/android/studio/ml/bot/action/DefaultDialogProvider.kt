/*
 * Turns an insertion's questions into modal input dialogs. Each dialog asks for a name and trims
 * it, and a cancelled or blank answer becomes null. For a new file, the dialog runs on the event
 * thread, then the file is made from the template in the directory. Only a file of the expected
 * Kotlin or Java type comes back, wrapped in a smart pointer.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ChunkAction
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.KtFile

/** Asks the user in dialogs. */
object DefaultDialogProvider : DialogProvider {
  /**
   * No file, or a file that is not a KtFile, gives null.
   */
  override suspend fun newKotlinFileDialog(project: Project, icon: Icon, template: FileTemplate, directory: PsiDirectory, openFileInEditor: Boolean): SmartPsiElementPointer<KtFile>? =
    (newFile(project, "New Kotlin File", icon, template, directory, openFileInEditor) as? KtFile)
      ?.let { SmartPointerManager.createPointer(it) }

  /**
   * Here the dialog title is "New Java Class".
   */
  override suspend fun newJavaFileDialog(project: Project, template: FileTemplate, directory: PsiDirectory, openFileInEditor: Boolean): SmartPsiElementPointer<PsiJavaFile>? =
    (newFile(project, "New Java Class", null, template, directory, openFileInEditor) as? PsiJavaFile)
      ?.let { SmartPointerManager.createPointer(it) }

  /**
   * The chunk action's text becomes the dialog's title.
   */
  override fun newKotlinFunctionNameDialog(project: Project, parentAction: ChunkAction): String? =
    name(project, "Name of the function to put the code in:", parentAction.text)

  override fun newJavaMethodNameDialog(project: Project, parentAction: ChunkAction): String? =
    name(project, "Name of the method to put the code in:", parentAction.text)

  private suspend fun newFile(project: Project, title: String, icon: Icon?, template: FileTemplate, directory: PsiDirectory, open: Boolean): PsiFile? =
    withContext(Dispatchers.EDT) {
      // A cancelled or blank name stops here, before any file is made.
      val name = name(project, "Name of the new file:", title) ?: return@withContext null
      // The new file opens in an editor only when open is true.
      CreateFileFromTemplateAction.createFileFromTemplate(name, template, directory, null, open)
    }

  /**
   * A cancelled dialog gives null, and a name of only whitespace counts as cancelled too; for
   * example, " Foo " gives "Foo".
   */
  private fun name(project: Project, message: String, title: String): String? =
    Messages.showInputDialog(project, message, title, null)?.trim()?.takeIf { it.isNotEmpty() }
}
