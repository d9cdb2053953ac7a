package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import kotlin.jvm.internal.Ref

// The steps of JvmTestScenarioGenerator that its callers name and no folder holds, written from those callers.

/**
 * The prompt and the model's answer (its chunks' texts), in the form the action calls: the prompt is null when it
 * could not be built; the answer is empty when the model failed.
 */
internal suspend fun JvmTestScenarioGenerator.requestTestScenarios(
  project: Project,
  containingClass: PsiClass,
  targetFileLanguage: MimeType,
  testFileLanguage: MimeType,
  destinationFileDirectory: PsiDirectory,
  testConfigDialog: TestScenarioConfigDialog,
  testClassExists: Boolean,
  testClassName: String,
): Pair<Prompt?, List<String>> {
  val prompt = Ref.ObjectRef<Prompt?>()
  val result = Ref.ObjectRef<List<String?>?>()
  val language = Ref.ObjectRef<MimeType>().apply { element = testFileLanguage }
  requestTestScenarios(prompt, project, result, containingClass, targetFileLanguage, language, destinationFileDirectory,
    testConfigDialog, testClassExists, testClassName)
  return prompt.element to result.element.orEmpty().filterNotNull()
}

/** With no scenario in the answer: tells so and shows the model's answer in the chat. */
internal suspend fun displayPromptOnEdt(generator: JvmTestScenarioGenerator, project: Project, prompt: Prompt) =
  generator.reportMalformedScenarioResponse(project, prompt)

/** Asks whether to go on although the test class can't be created as asked; 0 goes on. */
internal fun showDestinationErrorOnEdt(project: Project, message: String): Int =
  Messages.showOkCancelDialog(project, message, "Test Class Exists", "Continue", "Cancel", Messages.getInformationIcon())

/** Shows the test signatures inserted into the existing test class as a diff. */
internal fun JvmTestScenarioGenerator.insertTestCodeOnEdt(
  project: Project,
  testPsiFile: PsiFile,
  testPsiClass: PsiClass,
  codeMerger: JvmCodeMerger?,
  misformattedResponseCount: Int,
  totalTestScenariosCount: Int,
) = ShowTestSignatureDiff(project, testPsiFile, testPsiClass, codeMerger!!, this, misformattedResponseCount, totalTestScenariosCount).show()

/** The language of an existing test class, by its file. */
internal fun getTestFileLanguage(testClass: PsiClass): MimeType? = MimeType.forPsiElement(testClass)

/** The test signatures built from the model's answer. */
internal fun JvmTestScenarioGenerator.getTestSignatures(): String = testSignatures

/** Logs the result once the diff is accepted (the same event as [TestScenarioResultLogger]). */
@Suppress("FunctionName")
internal fun DiffCompletionCallback(misformattedResponseCount: Int, totalTestsCount: Int): () -> Unit =
  TestScenarioResultLogger(misformattedResponseCount, totalTestsCount)

internal fun unitTestSignatureGenerator(name: String, description: String): String = ktUnitTestSignatureGenerator(name, description)

internal fun androidTestSignatureGenerator(name: String, description: String): String = ktAndroidTestSignatureGenerator(name, description)

/** [file]'s text with [text] put in at [offset], as a new document. */
internal fun JvmCodeMerger.insertString(text: String, file: PsiFile, offset: Int): Document =
  EditorFactory.getInstance().createDocument(file.text.substring(0, offset) + text + file.text.substring(offset))

/** The content root of [module] that holds [psiClass]'s file, else the project's one. */
internal fun getClosestContentRoot(project: Project, psiClass: PsiClass, module: Module): VirtualFile? {
  val file = psiClass.containingFile.virtualFile ?: return null
  return ProjectFileIndex.getInstance(project).getContentRootForFile(file)
}
