/*
 * Inserts Kotlin code chunks into Kotlin files, or into new files built from a template, on top of
 * the shared JVM insertion flow configured with the Kotlin parser and formatter. A chunk is
 * identified either by its single class or object name or by the name of a function that mentions
 * the Composable annotation, and that identity also picks the icon for the new-file dialog.
 * `insertElementAtOffset` dispatches on the parsed element: error-free companion objects go into
 * the enclosing class body, import lists go through `addImportsToFile` and `addImportToFile`,
 * declarations through `insertDeclaration` and `addDeclarationToContainer`, comments and
 * statements as reformatted text. Statements that land at file or class-body level are wrapped in
 * a new, user-named function. Every method that edits the PSI is marked as needing the write lock.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.action.CodeInsertionUtils.asInsertedElement
import com.android.studio.ml.bot.action.CodeInsertionUtils.asInsertedElements
import com.android.studio.ml.bot.action.CodeInsertionUtils.createSmartPointer
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.KotlinParser
import com.android.tools.idea.studiobot.MimeType
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parentOfTypes
import com.intellij.refactoring.extractMethod.newImpl.ExtractMethodHelper
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import org.jetbrains.kotlin.idea.KotlinIcons
import org.jetbrains.kotlin.idea.base.codeInsight.ShortenReferencesFacility
import org.jetbrains.kotlin.idea.base.psi.imports.addImport
import org.jetbrains.kotlin.idea.base.utils.fqname.isImported
import org.jetbrains.kotlin.idea.codeinsight.utils.findExistingEditor
import org.jetbrains.kotlin.idea.search.KotlinSearchUsagesSupport
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtImportList
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.getOrCreateBody
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType
import org.jetbrains.kotlin.psi.psiUtil.containingClass
import org.jetbrains.kotlin.psi.psiUtil.endOffset
import org.jetbrains.kotlin.psi.psiUtil.getNextSiblingIgnoringWhitespaceAndComments
import org.jetbrains.kotlin.psi.psiUtil.startOffset
import org.jetbrains.kotlin.resolve.ImportPath

/**
 * Kotlin-specific insertion processing.
 *
 * Inserts code chunks into an existing Kotlin file or into a new file based on a template.
 */
class KotlinInsertionProcessor :
  JvmCodeInsertionProcessor<KtFile>(
    MimeType.KOTLIN,
    KotlinParser(),
    KotlinFormatter,
    "Kotlin File",
    "kt",
  ) {

  /**
   * Returns null for any file that is not a Kotlin file, so callers can skip non-Kotlin targets.
   */
  override fun PsiFile.safeCastToFile(): KtFile? = this as? KtFile

  /**
   * Composables may be annotated with either `@Composable` or
   * `@androidx.compose.runtime.Composable`.
   *
   * Composables names should match regardless of the annotation at the top.
   */
  private class KtComposableNameData(name: String) : NameData(name) {

    /**
     * Matching needs both a named function with the same name and the Composable annotation
     * somewhere in its text, so a plain function sharing the name does not match.
     */
    override fun matches(element: PsiElement): Boolean {
      val func = element as? KtNamedFunction ?: return false
      if (func.name != elementName) {
        return false
      }

      return hasComposableReference(func.text)
    }

    companion object {
      // Composables can be "added" more than one way
      fun hasComposableReference(text: String): Boolean {
        // This is a substring test over the whole text, not annotation resolution, so either the
        // short or the fully qualified form counts wherever it appears.
        return text.contains("@Composable") ||
          text.contains("@androidx.compose.runtime.Composable")
      }
    }
  }

  private class KtClassNameData(name: String) : NameData(name) {
    /**
     * Any class or object with the same name matches, wherever it sits in the file.
     */
    override fun matches(element: PsiElement): Boolean {
      val classOrObject = element as? KtClassOrObject ?: return false
      return classOrObject.name == elementName
    }
  }

  @RequiresReadLock
  override fun SmlConversation.CodeChunk.getNameData(project: Project): NameData? {
    // An empty scratch Kotlin file serves only as the parsing context for fragments, so the real
    // target file is not touched while the chunk is identified.
    val sampleFile = KtPsiFactory(project).createFile("")

    val fakePSI = getSingleClassElement(sampleFile)

    // We have a class. Special case that - name data matches if the class names match and
    // positioning doesn't matter.
    (fakePSI as? KtClassOrObject)?.let {
      // An unnamed class or object falls through to the Composable search instead of returning.
      val name = it.name ?: return@let
      return KtClassNameData(name)
    }

    // Takes the first declaration fragment that mentions the annotation and parses to a named
    // function. For example, a chunk whose only such fragment is `@Composable fun Greeting()`
    // yields name data for "Greeting".
    val composableName =
      fragments
        .firstNotNullOfOrNull { fragment ->
          if (
            fragment.type == CodeFragmentType.DECLARATION &&
              KtComposableNameData.hasComposableReference(fragment.text)
          ) {
            (parser.getPsiForFragment(fragment, sampleFile) as? KtNamedFunction)?.name
          } else {
            null
          }
        }
        ?.let(::KtComposableNameData)

    if (composableName != null) {
      return composableName
    }

    return null
  }

  override suspend fun showNewFileDialog(
    project: Project,
    nameData: NameData?,
    template: FileTemplate,
    directory: PsiDirectory,
    openFileInEditor: Boolean,
  ): SmartPsiElementPointer<KtFile>? {
    // The icon follows the kind of name data: class icon for classes and objects, function icon
    // for composables, generic file icon otherwise, including when there is no name data.
    return dialogProvider
      .newKotlinFileDialog(
        project,
        when (nameData) {
          is KtClassNameData -> KotlinIcons.CLASS
          is KtComposableNameData -> KotlinIcons.FUNCTION
          else -> KotlinIcons.FILE
        },
        template,
        directory,
        openFileInEditor,
      )
  }

  /**
   * The chunk text is appended directly after the template text with no separator added.
   */
  override fun substituteTemplateText(templateText: String, textToAdd: String): String =
    "$templateText$textToAdd"

  /**
   * Finds the nearest enclosing file, class body, function, block or lambda, counting the element
   * itself; the non-null assertion relies on every element sitting inside a Kotlin file.
   */
  private fun findInnermostContainer(element: PsiElement): KtElement {
    return element.parentOfTypes(
      KtFile::class,
      KtClassBody::class,
      KtFunction::class,
      KtBlockExpression::class,
      KtFunctionLiteral::class,
      withSelf = true,
    )!!
  }

  /**
   * Order of the checks matters: companion objects first, then imports, declarations, comments,
   * script files, file or class-body level, and finally plain text inside a function or block.
   */
  @RequiresWriteLock
  override fun insertElementAtOffset(
    elementToInsert: PsiElement,
    file: KtFile,
    offset: Int,
    elementAtOffset: PsiElement,
    project: Project,
    parentAction: ChunkAction,
  ): InsertElementResult? {
    // Companion objects are added directly to the enclosing class body.
    val companionObject =
      try {
        // Parse failures are treated as "not a companion object", but cancellation is rethrown so
        // the surrounding progress can still stop.
        KtPsiFactory(project).createCompanionObject(elementToInsert.text)
      } catch (pce: ProcessCanceledException) {
        throw pce
      } catch (t: Throwable) {
        null
      }

    if (companionObject != null) {
      // Only add the companion object directly if it parsed without errors.
      val parseErrors = companionObject.collectDescendantsOfType<PsiErrorElement>()

      if (parseErrors.isEmpty()) {
        // The search is strict, so only classes enclosing the element at the offset count, not
        // that element itself.
        val containingClass =
          PsiTreeUtil.getParentOfType(elementAtOffset, KtClass::class.java, true)
        val containingClassBody = containingClass?.body
        val addedChild =
          if (containingClassBody != null) {
            addDeclarationToContainer(companionObject, containingClassBody, elementAtOffset, file)
          } else {
            // The message is deferred with invokeLater instead of being shown from inside the
            // write-locked insertion; the insertion then returns null.
            ApplicationManager.getApplication().invokeLater {
              Messages.showMessageDialog(
                project,
                "Could not add companion object at cursor.",
                parentAction.text,
                null,
              )
            }
            null
          }

        return addedChild?.asInsertedElement()
      }
    }

    // Imports are placed in the file's import list rather than at the offset; the offset only
    // feeds the returned end position.
    if (elementToInsert is KtImportList) {
      return addImportsToFile(elementToInsert, file, offset, project)
    }

    if (elementToInsert is KtDeclaration) {
      return insertDeclaration(elementToInsert, elementAtOffset, file, offset)
    }

    if (elementToInsert is PsiComment) {
      val commitManager = PsiDocumentManager.getInstance(project)
      // Picks a prefix so a comment does not get glued to existing code on the same line.
      val newlineAndIndent: String =
        when {
          // When the cursor is on a comment, the new one starts on the next line at that comment's
          // column. For example, a comment starting at column 4 gives a prefix of a newline plus
          // four spaces.
          elementAtOffset is PsiComment -> {
            val document = commitManager.getDocument(file)
            val indent =
              document?.let {
                elementAtOffset.startOffset -
                  document.getLineStartOffset(
                    document.getLineNumber(elementAtOffset.textRange.startOffset)
                  )
              } ?: 0
            "\n${" ".repeat(indent)}"
          }
          // When the element ends with a comment and the offset is on that element's last line, a
          // new line at the element's column is started; otherwise no prefix is added.
          elementAtOffset.lastChild is PsiComment -> {
            val document = commitManager.getDocument(file)
            val usedOffsetLine = document?.getLineNumber(elementAtOffset.textRange.endOffset)
            val offsetLine = document?.getLineNumber(offset)
            if (document != null && usedOffsetLine == offsetLine) {
              val indent =
                elementAtOffset.startOffset -
                  document.getLineStartOffset(
                    document.getLineNumber(elementAtOffset.textRange.startOffset)
                  )
              "\n${" ".repeat(indent)}"
            } else {
              ""
            }
          }
          else -> ""
        }

      val range =
        CodeInsertionUtils.insertStringAtOffset(
          "$newlineAndIndent${elementToInsert.text}",
          file,
          offset,
          project,
          KotlinFormatter,
          reformat = true,
        )

      return range?.asInsertedElements()
    }

    // In scripts, top-level statements are allowed, so the text goes in as is without wrapping or
    // reformatting.
    if (elementAtOffset is KtFile && elementAtOffset.isScript()) {
      val range =
        CodeInsertionUtils.insertStringAtOffset(
          elementToInsert.text,
          file,
          offset,
          project,
          KotlinFormatter,
        )

      return range?.asInsertedElements()
    }

    // Assume to be safe - neither imports nor declarations.
    if (elementAtOffset is KtFile || elementAtOffset is KtClassBody) {
      return insertElementIntoNewFunction(
        elementToInsert,
        elementAtOffset,
        elementAtOffset,
        file,
        project,
        parentAction,
      )
    }

    // For elements such as whitespace or leaves, the enclosing container decides where the code
    // can go.
    val container = findInnermostContainer(elementAtOffset)

    // The recursive call passes the container as the element at the offset, so it reaches the file
    // or class-body branch above instead of recursing again.
    if (container is KtFile || container is KtClassBody) {
      // Insertion between methods happens with cursor on the class body.
      // Retry the insertion at the end of that container.
      return insertElementAtOffset(
        elementToInsert,
        file,
        container.endOffset,
        container,
        project,
        parentAction,
      )
    }

    // Inside a function, block or lambda the statement text is inserted at the offset as is.
    val range =
      CodeInsertionUtils.insertStringAtOffset(
        elementToInsert.text,
        file,
        offset,
        project,
        KotlinFormatter,
      )

    return range?.asInsertedElements()
  }

  @RequiresWriteLock
  private fun addImportsToFile(
    importList: KtImportList,
    file: KtFile,
    targetOffset: Int,
    project: Project,
  ): InsertElementResult {
    val documentManager = PsiDocumentManager.getInstance(project)
    val document = documentManager.getDocument(file)!!
    // The marker is greedy to the right, so text inserted at the target offset extends it, and its
    // end also shifts when imports are added above it. The returned offset therefore still points
    // past the original target.
    val endOffsetMarker = document.createRangeMarker(targetOffset, targetOffset)
    endOffsetMarker.isGreedyToRight = true

    val addedImports = mutableListOf<KtImportDirective>()

    try {
      // The document is committed and indexing completed first, so default-import lookup and
      // reference shortening see the current file.
      CodeInsertionUtils.commitAndUnblockDocument(file)
      CodeInsertionUtils.completeIndexing(file)
      for (importDirective in importList.imports) {
        // Directives that are already covered return null and are left out of the result list.
        addImportToFile(importDirective, file, project)?.let(addedImports::add)
      }
      formatter.commitAndFormatElementIfNeeded { file.importList }

      return InsertElementResult(endOffsetMarker.endOffset, addedImports)
    } finally {
      // The marker is disposed even when adding an import throws.
      endOffsetMarker.dispose()
    }
  }

  @RequiresWriteLock
  private fun addImportToFile(
    directive: KtImportDirective,
    file: KtFile,
    project: Project,
  ): KtImportDirective? {
    // Assumes every directive from a parsed import list has an import path.
    val importPath = directive.importPath!!

    val existingImports =
      file.importList?.imports?.mapNotNull { it.importPath } ?: emptyList<ImportPath>()
    val searchSupport = KotlinSearchUsagesSupport.getInstance(project)
    // Default imports are included, so an import that is already implicit, such as
    // `kotlin.collections.List`, is skipped.
    val allImports = existingImports + searchSupport.getDefaultImports(file)

    if (importPath.isImported(allImports, emptyList())) {
      return null
    }

    // A trailing star marks a star import; an alias from the chunk is kept on the new directive.
    val allUnder = importPath.pathStr.endsWith("*")
    val alias = directive.alias

    val newDirective =
      file.addImport(
        directive.importedFqName!!,
        allUnder,
        alias?.name?.let { Name.identifier(it) },
      )

    // If reformatting returns something other than an import directive, the unformatted directive
    // is used.
    val reformattedDirective =
      CodeStyleManager.getInstance(newDirective.project).reformat(newDirective)
        as? KtImportDirective
        ?: newDirective

    val shortenedDirective =
      (reformattedDirective as? KtElement)?.let {
        val shortener = ShortenReferencesFacility.getInstance()

        // Retry once if reference shortening fails.
        try {
          // A failing shortening is retried exactly once; control-flow exceptions are rethrown
          // untouched, and a second failure propagates.
          shortener.shorten(it) as? KtImportDirective
        } catch (e: Exception) {
          if (e is ControlFlowException) {
            throw e
          }
          Logger.getInstance(KotlinFormatter::class.java)
            .warn("Error while running reference shortening, retrying", e)
          shortener.shorten(it) as? KtImportDirective
        }
      }

    // Falls back to the reformatted directive when shortening does not produce an import
    // directive.
    return shortenedDirective ?: reformattedDirective
  }

  @RequiresWriteLock
  private fun addDeclarationToContainer(
    declaration: KtDeclaration,
    container: KtElement,
    targetInContainer: PsiElement,
    file: PsiFile,
  ): KtDeclaration? {
    // When the target differs from the container, the declaration goes right after the target;
    // otherwise placement depends on the container kind.
    val newDeclaration =
      KotlinFormatter.commitAndFormatElementIfNeeded {
          if (targetInContainer != container) {
            ExtractMethodHelper.addSiblingAfter(targetInContainer, declaration)
          } else {
            when (container) {
              is KtBlockExpression -> {
                // In a block, the declaration goes after the element just before the closing
                // brace; without a closing brace it goes after the whole block.
                val anchor =
                  container.rBrace?.prevSibling?.let { anchor ->
                    ExtractMethodHelper.addSiblingAfter(anchor, declaration)
                  }

                anchor ?: ExtractMethodHelper.addSiblingAfter(container, declaration)
              }
              is KtClassBody -> {
                container
                  .containingClass()
                  ?.let { containingClass ->
                    val body = containingClass.getOrCreateBody()
                    val lastChild = body.rBrace ?: body.lastChild!!
                    // The anchor is the last non-whitespace child before the closing brace. When a
                    // parse error directly follows it, the declaration is placed before the anchor
                    // instead of after it.
                    val anchor = PsiTreeUtil.skipSiblingsBackward(lastChild, PsiWhiteSpace::class.java)
                    val added =
                      if (anchor?.nextSibling is PsiErrorElement) {
                        body.addBefore(declaration, anchor)
                      } else {
                        body.addAfter(declaration, anchor)
                      }
                    added as KtDeclaration
                  }
              }
              is KtFile -> {
                (container.script?.blockExpression ?: container).add(declaration)
              }
              else -> {
                // Other containers use the enclosing class body, falling back to the end of the
                // file when there is no enclosing class.
                container
                  .containingClass()
                  ?.let { containingClass ->
                    val body = containingClass.getOrCreateBody()
                    val lastChild = body.rBrace ?: body.lastChild!!
                    val anchor =
                      PsiTreeUtil.skipSiblingsBackward(lastChild, PsiWhiteSpace::class.java)
                    val added =
                      if (anchor?.nextSibling is PsiErrorElement) {
                        body.addBefore(declaration, anchor)
                      } else {
                        body.addAfter(declaration, anchor)
                      }
                    added as KtDeclaration
                  } ?: container.containingKtFile.add(declaration)
              }
            }
          }
        }
        as? KtDeclaration

    // The caret moves to the end of the new declaration and scrolls into view, but only if the
    // file is already open in an editor.
    newDeclaration?.let {
      val editor = file.findExistingEditor()
      editor?.run {
        caretModel.moveToOffset(newDeclaration.endOffset)
        scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
      }
    }

    return newDeclaration
  }

  @RequiresWriteLock
  private fun insertElementIntoNewFunction(
    element: PsiElement,
    container: KtElement,
    targetInContainer: PsiElement,
    file: KtFile,
    project: Project,
    parentAction: ChunkAction,
  ): InsertElementResult? {
    // Cancelling the name dialog aborts the whole insertion with a null result.
    val functionName =
      dialogProvider.newKotlinFunctionNameDialog(project, parentAction)
        ?: return null

    val newFunctionTemplate =
      KtPsiFactory(project).createFunction(
        """
      fun $functionName() {
      }
      """
          .trimIndent()
      )

    val newFunction = addDeclarationToContainer(
      newFunctionTemplate,
      container,
      targetInContainer,
      file
    ) as? KtFunction ?: return null

    // The new function is tracked through a smart pointer, so it can still be found after the
    // nested insertion edits the file.
    val newFunctionPointer = newFunction.createSmartPointer()
    // The first child of the body block is its opening brace. Inserting there makes the block
    // expression the innermost container, so the element is inserted as text inside the new body.
    val functionBlock = newFunction.bodyBlockExpression!!.firstChild!!
    val (newOffset) = insertElementAtOffset(
      element,
      file,
      functionBlock.endOffset,
      functionBlock,
      project,
      parentAction
    ) ?: return null

    // Reports the offset from the nested insertion but the whole new function as the inserted
    // element.
    return InsertElementResult(
      newOffset,
      listOfNotNull(newFunctionPointer.element)
    )
  }

  @RequiresWriteLock
  private fun insertDeclaration(
    declaration: KtDeclaration,
    target: PsiElement,
    file: KtFile,
    offset: Int,
  ): InsertElementResult? {
    // Inside a file or class body the declaration is added to the PSI tree; inside functions,
    // blocks or lambdas it is inserted as text.
    val container = findInnermostContainer(target)

    if (container is KtClassBody || container is KtFile) {
      return addDeclarationToContainer(declaration, container, target, file)?.asInsertedElement()
    }

    // Try slightly differently if outside of a body, like in a method.
    val range =
      CodeInsertionUtils.insertStringAtOffset(
        declaration.text,
        file,
        offset,
        file.project,
        KotlinFormatter,
        reformat = true,
      ) ?: return null

    // Look up the newly inserted declaration from the inserted range.
    return InsertElementResult(
      range.range.endOffset,
      listOfNotNull(
        file
          .findElementAt(range.range.startOffset)
          ?.getNextSiblingIgnoringWhitespaceAndComments(true)
          ?.let { PsiTreeUtil.getParentOfType(it, KtDeclaration::class.java, false) }
      ),
    )
  }
}
