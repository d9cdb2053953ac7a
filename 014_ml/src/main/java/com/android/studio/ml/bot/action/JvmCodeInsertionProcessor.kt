/*
 * Inserts a chat code chunk into JVM-language source, either as a new file made from a template or
 * at an offset in an existing file. insertCodeBlockIntoNewFile picks a target folder and, in one
 * smart-mode step, reads the name data and may create the file; if no file was created, it falls
 * back to a dialog. populateNewFile then adds the class, reformats, and renames the element to the
 * file's name. insertCodeBlockAtOffset parses the fragments to PSI in smart mode, inserts them in
 * a write action, and optimizes imports when imports come with other code. Subclasses supply the
 * file cast, name data, dialog, template substitution and per-element insertion.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.action.CodeInsertionProcessor.InsertResult
import com.android.studio.ml.bot.action.CodeInsertionUtils.writeAction
import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAndWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.rename.RenameProcessor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TFile ties the cast, the dialog result and the per-element insertion to one PSI file type.
 */
sealed class JvmCodeInsertionProcessor<TFile : PsiFile>(
  final override val language: MimeType,
  internal val parser: CodeBlockParser,
  internal val formatter: CodeFormatter,
  private val fileTemplateName: String,
  internal val fileExtension: String) : CodeInsertionProcessor {

  init {
    // Construction fails at once if the parser does not list this language, so later parsing never
    // meets an unsupported language.
    check(parser.languages.contains(language)) { "Parser $parser cannot handle $language" }
  }

  // Contains an element's name and whether or not it matches an element from the PSI tree.
  abstract class NameData(
    val elementName: String
  ) {
    /**
     * Used after population to find, among the file's named elements, the one to rename.
     */
    abstract fun matches(element: PsiElement): Boolean
  }

  /**
   * Chosen again on each access rather than stored; unit test mode gets the no-dialog provider.
   */
  protected val dialogProvider: DialogProvider get() = if (ApplicationManager.getApplication().isUnitTestMode) {
    NoDialogsDialogProvider
  }
  else {
    DefaultDialogProvider
  }

  override suspend fun insertCodeBlockIntoNewFile(
    block: CodeChunk,
    openFileInEditor: Boolean,
    project: Project,
    parentAction: ChunkAction
  ): InsertResult<out TFile>? {
    // A null folder ends the insertion with null before the template is looked up.
    val targetFolder = writeAction(project, parentAction) { getTargetFolder(project, block) } ?: return null
    val fileTemplate = FileTemplateManager.getInstance(project).getInternalTemplate(fileTemplateName)
    // Creates the file from the template when the block names an element that doesn't exist yet in the target folder.
    val (nameData, createdFilePointer) =
      constrainedReadAndWriteAction<Pair<NameData?, SmartPsiElementPointer<TFile>?>>(ReadConstraint.inSmartMode(project)) {
        val data = block.getNameData(project)
        // If a file with the element's name already exists, none is created here and the dialog
        // path runs with the same name data; for example, elementName "Foo" with extension "kt"
        // checks for "Foo.kt".
        if (data == null || targetFolder.findFile("${data.elementName}.$fileExtension") != null) {
          // Returns the pair without taking the write lock.
          value(data to null)
        }
        else {
          writeAction {
            // A null from template creation or a failed cast leaves the pointer null, which sends
            // control to the dialog.
            val createdFile = CreateFileFromTemplateAction.createFileFromTemplate(
              data.elementName, fileTemplate, targetFolder, null, openFileInEditor)?.safeCastToFile()
            // A smart pointer keeps the file reachable across the later, separate read and write
            // actions.
            data to createdFile?.let { SmartPointerManager.createPointer(it) }
          }
        }
      }

    // A null from the dialog ends the insertion with null, and nothing is populated.
    val filePointer = createdFilePointer ?: showNewFileDialog(project, nameData, fileTemplate, targetFolder, openFileInEditor) ?: return null

    populateNewFile(filePointer, block, nameData, project, parentAction)
    return InsertResult(listOf(filePointer))
  }

  /**
   * Adds the [block] to the file at [filePointer] and renames the element described by [nameData] if the file's name differs.
   */
  private suspend fun populateNewFile(filePointer: SmartPsiElementPointer<TFile>, block: CodeChunk, nameData: NameData?, project: Project, parentAction: ChunkAction) {
    val newFileName = writeAction(project, parentAction) {
      // If the file is gone by now, population stops and no rename is tried.
      val file = filePointer.element ?: return@writeAction null
      // Only a chunk with exactly one class fragment adds anything; otherwise the file keeps its
      // template content.
      block.getSingleClassElement(file)?.let { file.add(it) }
      CodeStyleManager.getInstance(project).reformat(file)
      // The name without extension is the rename target; for example, file "Bar.kt" gives "Bar".
      file.virtualFile?.nameWithoutExtension
    } ?: return
    // Rename the element described by nameData so that it matches the file's name.
    if (nameData != null && nameData.elementName != newFileName) {
      // The search runs in smart mode; if no named element matches, the rename is skipped.
      val refactoring = smartReadAction(project) {
        // firstOrNull takes the first match in tree order, so only one element is renamed.
        PsiTreeUtil.findChildrenOfType(filePointer.element, PsiNamedElement::class.java)
          .firstOrNull { nameData.matches(it) }
          ?.let { RenameProcessor(project, it, newFileName, false, false) }
      } ?: return
      // The processor is built under a read lock but run on the EDT.
      withContext(Dispatchers.EDT) {
        // Checked again because the file may have been deleted while switching threads.
        if (filePointer.element != null) {
          refactoring.run()
        }
      }
    }
  }

  internal abstract fun PsiFile.safeCastToFile(): TFile?

  protected fun CodeChunk.getSingleClassElement(fakeContext: PsiFile): PsiElement? {
    return fragments.singleOrNull { it.type == CodeFragmentType.CLASS }?.let { parser.getPsiForFragment(it, fakeContext) }
  }

  /**
   * Returns the name data of this element if the element is of this processor's type, null otherwise.
   */
  @RequiresReadLock
  internal abstract fun CodeChunk.getNameData(project: Project): NameData?

  protected abstract suspend fun showNewFileDialog(
    project: Project,
    nameData: NameData?,
    template: FileTemplate,
    directory: PsiDirectory,
    openFileInEditor: Boolean): SmartPsiElementPointer<TFile>?

  /**
   * Substitutes [textToAdd] into the [templateText].
   */
  internal abstract fun substituteTemplateText(templateText: String, textToAdd: String): String

  override suspend fun insertCodeBlockAtOffset(
    block: CodeChunk,
    file: PsiFile,
    offset: Int,
    project: Project,
    parentAction: ChunkAction
  ): InsertResult<out PsiElement>? {
    // A file of another type is not handled and yields null.
    val safeFile = file.safeCastToFile() ?: return null

    // A null from parsing ends with null before anything is written.
    val elements: List<PsiElement> = smartReadAction(project, FragmentPsiElements(project, file, block, this)) ?: return null

    val injectedElementPointers = writeAction(project, parentAction, InsertElementsAction(offset, elements, safeFile, this, project, parentAction))

    if (block.fragments.any { it.type == CodeFragmentType.IMPORTS }) {
      // Only optimize imports if we've added imports and there are non-import elements
      if (block.fragments.any {it.type != CodeFragmentType.IMPORTS }) {
        // This runs as its own write action after the insertion, on the original file.
        writeAction(project, parentAction) { OptimizeImportsProcessor(project, file).run() }
      }
    }

    // Pointers whose element was lost are dropped; they are read under a read lock.
    return InsertResult(readAction { injectedElementPointers.filter { it.element != null } })
  }

  private suspend fun insertElementsAtOffset(elements: List<PsiElement>, file: TFile, offset: Int, project: Project, parentAction: ChunkAction): List<SmartPsiElementPointer<out PsiElement>> {
    return writeAction(project, parentAction) {
      // The running offset advances after each insert, so the elements come out in list order.
      var insertionOffset = offset
      elements.mapNotNull { elementToInsert ->
        val elementAtOffset = file.findElementAt(insertionOffset) ?: file
        // If nothing is found at the offset, such as at the end of the file, the file itself is
        // the context; a result without a pointer is skipped by mapNotNull and does not move the
        // offset.
        insertElementAtOffset(elementToInsert, file, insertionOffset, elementAtOffset, project, parentAction)
          ?.psiElementPointer
          ?.also { pointer ->
            // The next element goes right after the one just inserted.
            pointer.element?.let { insertionOffset = it.textRange.endOffset }
          }
      }
    }
  }

  /**
   * Inserts [elementToInsert] at [offset]. Uses [elementAtOffset] to better determine the context.
   *
   * Expects to be run in the context of a write action.
   */
  @RequiresWriteLock
  internal abstract fun insertElementAtOffset(
    elementToInsert: PsiElement, file: TFile, offset: Int, elementAtOffset: PsiElement, project: Project, parentAction: ChunkAction): InsertElementResult?
}
