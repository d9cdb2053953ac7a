/*
 * Opens the test file with the caret at the test class's closing brace and asks the code merger to
 * insert the generator's stub text at that offset. It then shows a diff of the file against the
 * merged text. Accepting all changes runs a DiffCompletionCallback built from the misformatted and
 * total scenario counts. testPsiClass is nullable in the constructor but must be non-null by the
 * time show runs.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.bot.action.JvmCodeMerger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.psi.psiUtil.endOffset

internal class ShowTestSignatureDiff(
  private val project: Project,
  private val testPsiFile: PsiFile,
  private val testPsiClass: PsiClass?,
  private val codeMerger: JvmCodeMerger,
  private val generator: JvmTestScenarioGenerator,
  private val misformattedResponseCount: Int,
  private val totalTestScenariosCount: Int,
) {
  fun show() {
    // go to the editor at correct position
    FileEditorManager.getInstance(project).openTextEditor(
      OpenFileDescriptor(
        project,
        testPsiFile.containingFile!!.virtualFile!!,
        testPsiClass!!.endOffset - 1,
      ),
      true,
    )
    // get a string of signatures of generated test methods
    val testSignatures = generator.getTestSignatures()
    val modifiedTestDocument =
      codeMerger.insertString(testSignatures, testPsiFile, testPsiClass!!.endOffset - 1)
    val modifiedTestText = modifiedTestDocument.text
    // show the diff signature
    generator.showDiff(
      project,
      testPsiFile,
      modifiedTestText,
      DiffCompletionCallback(
        misformattedResponseCount = misformattedResponseCount,
        totalTestsCount = totalTestScenariosCount,
      ),
    )
  }
}
