package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.action.CodeInsertionUtils.asInsertedElement
import com.android.studio.ml.bot.action.CodeInsertionUtils.asInsertedElements
import com.android.studio.ml.bot.action.CodeInsertionUtils.insertStringAtOffset
import com.android.studio.ml.bot.parse.JavaParser
import com.android.tools.idea.studiobot.MimeType
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCodeBlock
import com.intellij.psi.PsiCodeFragment
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDeclarationStatement
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiImportList
import com.intellij.psi.PsiImportStatementBase
import com.intellij.psi.PsiImportStaticStatement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiTypes
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.extractMethod.newImpl.ExtractMethodHelper
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import org.jetbrains.kotlin.psi.psiUtil.createSmartPointer
import org.jetbrains.kotlin.psi.psiUtil.endOffset
import org.jetbrains.kotlin.psi.psiUtil.getOutermostParentContainedIn

/** Inserts Java code chunks into [PsiJavaFile]s. */
class JavaInsertionProcessor :
  JvmCodeInsertionProcessor<PsiJavaFile>(
    MimeType.JAVA,
    JavaParser(),
    JavaFormatter,
    "Class.java",
    "java",
  ) {

  /**
   * Attempts to cast the given [PsiFile] to [PsiJavaFile]
   *
   * @return the [PsiJavaFile] if it can be cast, otherwise `null`
   */
  override fun PsiFile.safeCastToFile(): PsiJavaFile? {
    // Any non-Java file gives null.
    return this as? PsiJavaFile
  }

  /**
   * Retrieves the [NameData] associated with the receiver code chunk *if* the code chunk represents
   * a single code element.
   *
   * The method returns `null` if the code chunk represents multiple elements as this precludes any
   * name checking logic.
   *
   * @param project The [Project] in which the code chunk is being processed.
   * @return The [NameData] for the single code element, or `null` if the code chunk represents
   *   multiple elements or the name cannot be determined.
   */
  override fun SmlConversation.CodeChunk.getNameData(project: Project): NameData? {
    // Logic only applicable to code chunks consisting of a single java class.
    val fakeContext = PsiFileFactory.getInstance(project).createFileFromText(JavaLanguage.INSTANCE, "")!!
    // The empty Java file only serves as a parsing context for the chunk.
    val singleClassElement = getSingleClassElement(fakeContext)
    // Null is returned when the chunk is not a single class, and name checks are then skipped.
    val name = (singleClassElement as? PsiClass)?.name ?: return null
    return JavaClassNameData(name)
  }

  /**
   * [NameData] extension for Java classes.
   *
   * @param elementName the name of the Java class.
   */
  private class JavaClassNameData(elementName: String) : NameData(elementName) {
    override fun matches(element: PsiElement): Boolean {
      // Only the simple name is compared, so same-named classes in different packages also match.
      return (element as? PsiClass)?.name == elementName
    }
  }

  override suspend fun showNewFileDialog(
    project: Project,
    nameData: NameData?,
    template: FileTemplate,
    directory: PsiDirectory,
    openFileInEditor: Boolean,
  ): SmartPsiElementPointer<PsiJavaFile>? {
    return dialogProvider.newJavaFileDialog(project, template, directory, openFileInEditor)
  }

  /**
   * Replace the default text for a java file with code extracted from the chunks.
   *
   * Keeps the part of [templateText] before the first "public class" (or all of it, if there is
   * none) and appends [textToAdd].
   */
  override fun substituteTemplateText(templateText: String, textToAdd: String): String {
    // For example, "package a;\n\npublic class Foo {}" keeps "package a;\n\n" before textToAdd.
    // With no "public class" in the template, the whole template is kept.
    return templateText.substringBefore("public class") + textToAdd
  }

  /**
   * Inserts the given element at the specified offset within the Java file. This method handles
   * various Java PSI element types:
   * - [PsiImportList]: Adds import statements to the file.
   * - [PsiClass]: Inserts a class at the specified location.
   * - [PsiMember]: Inserts a member (field or method) within a class.
   * - [PsiCodeFragment]: Inserts a code fragment, wrapping it in a new method if needed, which
   *   prompts the user for a method name.
   *
   * @param elementToInsert The [PsiElement] to insert. This should be a representation of a Java
   *   code element (class, method, field, import list).
   * @param file The [PsiJavaFile] to insert the element into.
   * @param offset The [Int] offset in the file where the element should be inserted.
   * @param elementAtOffset The [PsiElement] at the specified offset.
   * @param project The [Project] in which the insertion is being performed.
   * @param parentAction The [ChunkAction] that is the parent of the action being processed.
   * @return An [InsertElementResult] object containing the new offset after insertion and a list of
   *   the inserted elements, or `null` if the element could not be inserted.
   */
  override fun insertElementAtOffset(
    elementToInsert: PsiElement,
    file: PsiJavaFile,
    offset: Int,
    elementAtOffset: PsiElement,
    project: Project,
    parentAction: ChunkAction,
  ): InsertElementResult? {
    // PsiClass must be matched before PsiMember, because a class is also a member and would
    // otherwise go through insertMember. Any other element type yields null and nothing is
    // inserted.
    return when (elementToInsert) {
      is PsiImportList -> addImportsToFile(elementToInsert, file, offset, project)

      // insert a class at the location.
      is PsiClass -> insertClassAtLocation(elementToInsert, elementAtOffset)

      // insert the method or field into a class at the given location..
      is PsiMember -> insertMember(elementToInsert, elementAtOffset, project).asInsertedElement()

      // insert the code fragment, wrapping it in a new method if needed.
      is PsiCodeFragment ->
        insertCodeFragment(elementToInsert, offset, elementAtOffset, project, parentAction)

      else -> null
    }
  }

  /**
   * Adds a set of import statements to the specified Java file.
   *
   * This function avoids adding duplicate imports by checking if an import with the same qualified
   * name (and static/non-static nature) already exists in the file's import list.
   *
   * @param importList The [PsiImportList] containing the import statements to add.
   * @param file The [PsiJavaFile] to which the imports will be added.
   * @param targetOffset The offset in the document that is tracked through the insertion. The
   *   imports themselves are added to the file's import list.
   * @param project The [Project] in which the operation is performed.
   * @return An [InsertElementResult] containing the tracked offset after the imports were added
   *   and a list of the newly added [PsiImportStatementBase] elements.
   */
  private fun addImportsToFile(
    importList: PsiImportList,
    file: PsiJavaFile,
    targetOffset: Int,
    project: Project,
  ): InsertElementResult {
    // Only add imports that don't already exist. This is important to avoid shifting other
    // imports in the file around.
    val existingImports = file.importList?.allImportStatements ?: emptyArray()
    // A zero-width marker at targetOffset is shifted by any import lines added above it, so the
    // returned offset stays on the same code. For example, offset 500 becomes 520 if one
    // 20-character import line is inserted before it.
    val insertionLocation =
      PsiDocumentManager.getInstance(project)
        .getDocument(file)!!
        .createRangeMarker(targetOffset, targetOffset)

    val addedImports = mutableListOf<PsiImportStatementBase>()
    try {
      importList.allImportStatements.forEach { newImport ->
        val newImportName = newImport.importReference?.qualifiedName
        // New imports whose reference has no qualified name are skipped, not added.
        if (newImportName != null) {
          // For example, an existing java.util.* covers a new java.util.List but not
          // java.util.concurrent.Future, because only the part before the last dot is compared.
          val isAlreadyImported =
            existingImports.any {
              // A static and a non-static import of the same name are never treated as duplicates
              // of each other.
              val isNotSameStaticness = newImport is PsiImportStaticStatement != it is PsiImportStaticStatement

              if (isNotSameStaticness) {
                return@any false
              }

              // An existing import without a qualified name never counts as a match.
              val existingImportName = it.importReference?.qualifiedName ?: return@any false

              // We consider a wildcard import (X.*) to be "equal" to every import
              // that is a direct child of the library (X.A, X.B, X.C, etc...)
              newImportName == existingImportName ||
                (existingImportName.endsWith(".*") &&
                  newImportName.substringBeforeLast('.') ==
                    existingImportName.removeSuffix(".*"))
            }
          if (!isAlreadyImported) {
            JavaFormatter
              .commitAndFormatElementIfNeeded {
                // The element returned by add is the one now in the file, so that is what gets
                // recorded instead of newImport.
                file.importList?.add(newImport) as PsiImportStatementBase
              }
              ?.let { addedImports += it }
          }
        }
      }
      // Lists only the imports actually added, and the list is empty when every import was already
      // present.
      return InsertElementResult(insertionLocation.startOffset, addedImports)
    } finally {
      // Released in finally so the marker is disposed even if an insertion throws part way through
      // the loop.
      insertionLocation.dispose()
    }
  }

  /**
   * The logic required to insert a [PsiCodeFragment] into a [PsiJavaFile].
   *
   * The method tries to find a suitable location to insert the code fragment:
   * 1. If the fragment consists only of declarations, whitespace and comments and the element at
   *    the offset is within a class, it inserts the fragment as text.
   * 2. If the element at the offset is within a code block, it inserts the fragment as text.
   * 3. Otherwise it prompts the user for a new method name, inserts that method and inserts the
   *    fragment into its body.
   *
   * @param fragment The [PsiCodeFragment] to insert.
   * @param offset The initial offset for insertion.
   * @param elementAtOffset The [PsiElement] at the initial offset.
   * @param project The [Project] in which the operation is performed.
   * @param parentAction The [ChunkAction] that initiated this action.
   * @return An [InsertElementResult] or `null` if the insertion was cancelled.
   */
  @RequiresWriteLock
  private fun insertCodeFragment(
    fragment: PsiCodeFragment,
    offset: Int,
    elementAtOffset: PsiElement,
    project: Project,
    parentAction: ChunkAction,
  ): InsertElementResult? {
    // Check if we can just insert the code as a text block into the parent...
    val isAllDeclarationsOrBlank = fragment.children.all {
      // A single statement of any other kind, such as a call or assignment, rules out the
      // class-level text insertion.
      it is PsiDeclarationStatement || it is PsiWhiteSpace || it is PsiComment
    }
    if (isAllDeclarationsOrBlank) {
      // The check is non-strict, so an elementAtOffset that is itself a PsiClass qualifies.
      PsiTreeUtil.getParentOfType(elementAtOffset, PsiClass::class.java, false)?.apply {
        return fragment.text
          .insertStringAtOffset(elementAtOffset.containingFile!!, offset, project, JavaFormatter)
          ?.asInsertedElements()
      }
    }

    // The check is strict, so a code block element at the offset is not its own parent. Only
    // offsets nested inside a block, such as a method body, take this path.
    PsiTreeUtil.getParentOfType(elementAtOffset, PsiCodeBlock::class.java, true)?.apply {
      return fragment.text
        .insertStringAtOffset(elementAtOffset.containingFile!!, offset, project, JavaFormatter)
        ?.asInsertedElements()
    }

    // Otherwise ask the user for a method name and insert the fragments into the new method.
    val name =
      dialogProvider.newJavaMethodNameDialog(project, parentAction)
        ?: // abort if the user cancels
        return null

    // create a method with a body from the fragments.
    val methodToInsert = PsiElementFactory.getInstance(project).createMethod(name, PsiTypes.voidType())
    // The cast relies on insertMember returning the inserted method, which is the element the body
    // lookup below needs.
    val newMethod = insertMember(methodToInsert, elementAtOffset, project) as PsiMethod

    // Insert the code fragment into the method body, right after the '{'.
    val startOfMethodBody = newMethod.body!!.firstChild
    // Ensure that the method will stay updated for future code chunks
    val methodSmartPointer = newMethod.createSmartPointer()

    // The text goes at the end offset of the body's first child, the '{', so it lands inside the
    // new method. The smart pointer is taken before this insertion so the method can still be
    // reached after the text changes.
    val insertionRange =
      fragment.text.insertStringAtOffset(
        elementAtOffset.containingFile!!,
        startOfMethodBody!!.endOffset,
        project,
        JavaFormatter,
      )

    // If the text insertion fails, the original offset is returned. The result lists the new
    // method, not the fragment.
    return InsertElementResult(
      (insertionRange?.range?.endOffset ?: offset),
      listOfNotNull(methodSmartPointer.element),
    )
  }

  /**
   * Inserts a new Java class at the specified location.
   *
   * This function takes a [PsiClass] and attempts to insert it into the file. The insertion logic
   * is as follows:
   * 1. If the [location] element is enclosed within another class, the new class is added as a
   *    sibling after the outermost ancestor of [location] inside that class, or appended to that
   *    class.
   * 2. If the [location] element is not within any class, the new class is added to the file's only
   *    class, if there is exactly one, or else at the top level of its containing file.
   *
   * @param classToInsert The [PsiClass] element to be inserted.
   * @param location The [PsiElement] at the location where the class should be inserted. This
   *   determines the parent class or file to which the new class will be added.
   * @return An [InsertElementResult] containing the newly inserted [PsiClass].
   */
  private fun insertClassAtLocation(classToInsert: PsiClass, location: PsiElement): InsertElementResult {
    // The lookup is strict, so when location is itself a class, its enclosing class is used
    // instead.
    return PsiTreeUtil.getParentOfType(location, PsiClass::class.java, true)
      .let { parent ->
        JavaFormatter
          .commitAndFormatElementIfNeeded {
            if (parent != null) {
              // The outermost ancestor of location directly inside parent, for example the method
              // containing the caret, gets the new class placed after it rather than nested inside
              // it. When there is no such ancestor, the class is appended to parent.
              location.getOutermostParentContainedIn(parent)?.let {
                ExtractMethodHelper.addSiblingAfter(it, classToInsert)
              } ?: parent.add(classToInsert)
            } else {
              // insert the class into the file's only class, or at the top level of the file.
              val pc = (location.containingFile as PsiJavaFile).classes.singleOrNull()
              (pc ?: location.containingFile!!).add(classToInsert)
            }
          } as PsiClass
      }
      .asInsertedElement()
  }

  /**
   * Inserts a member into a Java class.
   *
   * This function handles various scenarios depending on the provided [location]:
   * 1. Inside a class: It inserts the [member] as a sibling after the outermost ancestor of
   *    [location] inside the enclosing class, or appends it to that class.
   * 2. No enclosing class: It adds the member to the first top-level class in the file.
   * 3. No classes in the file: If the file contains no classes, it creates a new class, adds the
   *    member to it, and then adds the new class to the file. The new class's name is derived from
   *    the name of the file.
   *
   * @param member The [PsiMember] to insert (e.g., a method, field, or inner class).
   * @param location The [PsiElement] that provides the context for the insertion. The member will
   *   be inserted relative to this element.
   * @param project The [Project] in which the operation is being performed.
   * @return The [PsiMember] that was inserted.
   */
  private fun insertMember(member: PsiMember, location: PsiElement, project: Project): PsiMember {
    return PsiTreeUtil.getParentOfType(location, PsiClass::class.java, true)
      .let { parent ->
        JavaFormatter
          .commitAndFormatElementIfNeeded {
            // insert the element inside a class, right outside the enclosing method.
            if (parent != null) {
              // Placing the member after the enclosing direct child of the class keeps it from
              // being inserted inside a method body.
              location.getOutermostParentContainedIn(parent)?.let {
                ExtractMethodHelper.addSiblingAfter(it, member)
              } ?: parent.add(member)
            } else {
              // try and insert the method element into an existing class at the top-level of the
              // file.
              val classes = (location.containingFile as PsiJavaFile).classes

              if (classes.isEmpty()) {
                // create the class and insert it, using the file name as the class name
                val newClass = PsiElementFactory.getInstance(project).createClass(location.containingFile!!.name.removeSuffix(".java"))
                val addedClass = location.containingFile!!.add(newClass) as PsiClass
                addedClass.add(member)
              } else {
                // With several top-level classes, the member always goes into the first one
                // declared in the file.
                classes.first().add(member)
              }
            }
          } as PsiMember
      }
  }
}
