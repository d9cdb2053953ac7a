/*
 * Turns a Java code response into a CodeChunk by first building PSI for the text and then cutting
 * that PSI into typed fragments (imports, classes, member declarations or a statement block).
 * makePsiFragment tries three parsers in turn and keeps the first result without syntax errors.
 * makeCodeFragments splits that PSI. parse then checks that no text was lost and reparses each
 * fragment through getPsiForFragment to gather error descriptions, which decide the fragments and
 * actions returned. PSI creation runs inside write command actions, while fragment extraction and
 * validation run inside read actions against the caller's project.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.JavaCodeFragment
import com.intellij.psi.JavaCodeFragmentFactory
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCodeFragment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiImplicitClass
import com.intellij.psi.PsiImportStatement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiParserFacade
import com.intellij.psi.PsiStatement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.IncorrectOperationException
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType
import org.jetbrains.kotlin.psi.psiUtil.findDescendantOfType

class JavaParser : CodeBlockParser {
  override val languages: List<MimeType> = listOf(MimeType.JAVA)

  /**
   * Emits imports first, then either the members or one block, in that order; any PsiFile that is
   * neither a PsiCodeFragment nor a PsiJavaFile yields an empty list.
   */
  private fun makeCodeFragments(psiFile: PsiFile): List<CodeFragment> {
    val codeFragments = mutableListOf<CodeFragment>()
    // Code fragments: imports followed by either members or a code block
    if (psiFile is PsiCodeFragment) {
      var imports = PsiTreeUtil.getChildrenOfTypeAsList(psiFile, PsiImportStatement::class.java)
      if (imports.isNotEmpty()) {
        codeFragments.add(
          CodeFragment(
            MimeType.JAVA,
            CodeFragmentType.IMPORTS,
            imports.joinToString("\n") { it.text!! },
          )
        )
      }

      // Despite the name, this only checks that no direct child is a statement; a member fragment
      // then gives one CLASS or DECLARATION per top-level member.
      val allLeavesAreImportStatements = psiFile.children.none { it is PsiStatement }
      if (allLeavesAreImportStatements) {
        for (psiElement in PsiTreeUtil.getChildrenOfTypeAsList(psiFile, PsiMember::class.java)) {
          codeFragments.add(
            CodeFragment(
              MimeType.JAVA,
              (when (psiElement) {
                is PsiClass -> CodeFragmentType.CLASS
                else -> CodeFragmentType.DECLARATION
              }),
              psiElement.text!!,
            )
          )
        }
      } else {
        // Lines starting with "import " are removed because the imports were already emitted
        // above, so "import a.B;\nB b;" yields IMPORTS "import a.B;" and BLOCK "B b;".
        codeFragments.add(
          CodeFragment(
            MimeType.JAVA,
            CodeFragmentType.BLOCK,
            psiFile.text.lines().filter { !it.startsWith("import ") }.joinToString("\n").trim(),
          )
        )
      }
    } else if (psiFile is PsiJavaFile) {
      val imports = psiFile.importList ?: null
      // An import list with no statements is skipped, so no empty IMPORTS fragment is produced.
      if (imports != null && imports.allImportStatements.isNotEmpty()) {
        codeFragments.add(
          CodeFragment(
            MimeType.JAVA,
            CodeFragmentType.IMPORTS,
            imports.text!!,
          )
        )
      }
      // Only top-level classes are kept; any other top-level text is not emitted, which parse
      // later sees as a length shortfall.
      psiFile.classes.forEach {
        codeFragments.add(
          CodeFragment(MimeType.JAVA, CodeFragmentType.CLASS, it.text!!)
        )
      }
    }
    return codeFragments
  }

  /**
   * Returns PSI for the code, preferring a parse with no PsiErrorElement and falling back to one
   * with errors.
   */
  private fun makePsiFragment(code: String, project: Project, context: PsiElement): PsiFile {
    val codeWithoutPackage = removePackageDeclarations(code)
    val (importsText, contentText) = splitImportsFromContent(codeWithoutPackage)

    // Semicolons are removed and the text is split on "import ", so "import a.B;\nimport c.D;"
    // gives "a.B" and "c.D" after trimming; each statement is built in smart mode.
    val psiImportStatements = importsText
      .replace(";", "")
      .split("import ")
      .filter(String::isNotEmpty)
      .map {
        ReadAction.nonBlocking<PsiImportStatement> {
          createJavaImportStatement(project, it.trim()) as PsiImportStatement
        }.inSmartMode(project).executeSynchronously()
      }

    // The first parser gets the original code with package and imports, while the two fragment
    // parsers get only contentText, so their imports must be re-added below.
    val parsingFunctions =
      listOf(
        {
          // first attempt to parse this as a PsiFile,
          // this should work for full classes, among other things
          val file = PsiFileFactory.getInstance(project).createFileFromText(JavaLanguage.INSTANCE, code)
          if (file.children.any { it is PsiImplicitClass }) {
            // implicit class wrappers happen for statements or members,
            // so we need to back off if we see this.
            null
          } else {
            file
          }
        },
        {
          // if that fails, try parsing this as a code fragment,
          // this should work for statements
          JavaCodeFragmentFactory.getInstance(project)
            .createCodeBlockCodeFragment(contentText, context, true)
        },
        {
          // this should work for member declarations (fields, methods, etc.)
          JavaCodeFragmentFactory.getInstance(project)
            .createMemberCodeFragment(contentText, context, true)
        }
      )

    val parserFacade = PsiParserFacade.getInstance(project)

    // Each attempt runs in a write command action because imports are inserted into the fragment;
    // a result with error elements, or an IncorrectOperationException, moves on to the next
    // parser.
    val file: PsiFile? = parsingFunctions.firstNotNullOfOrNull {
      generatePsi: () -> PsiFile? ->
      try {
        WriteCommandAction.runWriteCommandAction(project, Computable {
          val psi = generatePsi() ?: return@Computable null

          // Imports are registered on the fragment for resolution and are also inserted as text,
          // so the fragment's text includes them for makeCodeFragments.
          if(psi is JavaCodeFragment && psiImportStatements.any()) {
            psi.addImportsFromString(psiImportStatements.map {
              it.qualifiedName
            }.joinToString(","))

            psi.containingFile!!.addBefore(
              parserFacade.createWhiteSpaceFromText("\n"),
              psi.containingFile!!.firstChild)

            // Each statement goes before the current first child, followed by a newline, so the
            // inserted statements appear in reverse of their listed order.
            for (importStatement in psiImportStatements) {
              psi.containingFile!!.addAfter(
                parserFacade.createWhiteSpaceFromText("\n"),
                psi.containingFile!!.addBefore(importStatement, psi.containingFile!!.firstChild))
            }
          }

          if (psi.collectDescendantsOfType<PsiErrorElement>().isEmpty()) {
            psi.containingFile!!
          } else {
            null
          }
        })
      } catch (_: IncorrectOperationException) {
        null
      }
    }

    // Fallback when every parser produced errors: parsers are rerun without import insertion or
    // the error check, and the first non-null containing file is returned.
    return file ?: WriteCommandAction.runWriteCommandAction(project, Computable {
      parsingFunctions.firstNotNullOfOrNull { it()?.containingFile }
    })!!
  }

  override fun parse(
    response: String,
    metadata: SmlMetadata,
    language: MimeType,
    project: Project,
    context: PsiElement?,
    skipPostProcessing: Boolean
  ): CodeChunk {
    // Without a context element nothing is parsed; only the raw response and metadata are
    // returned.
    if (context == null) {
      return CodeChunk(
        response,
        "",
        metadata,
        language
      )
    }
    val psiFragment = makePsiFragment(response, project, context)
    val fragments = runReadAction { makeCodeFragments(psiFragment) }

    val errors = mutableListOf<String>()
    var valid = true
    // Whitespace is ignored so that the reformatting and import reordering from parsing do not
    // count as lost text.
    val totalFragmentsLength = fragments.sumOf { lengthWithoutWhitespace(it.text) }

    // For example, a response with 40 non-whitespace characters whose fragments total 32 is marked
    // invalid: no actions are offered, but errors stay empty, so the fragments are still returned.
    if (totalFragmentsLength < lengthWithoutWhitespace(response)) {
      // If the sum of fragment lengths is less than the length of the response, something was
      // dropped during parsing.
      valid = false
    } else {
      // Each fragment is reparsed alone against the context; errors build up across fragments, so
      // one failing fragment leaves valid false for the rest.
      fragments.forEach { fragment ->
        ReadAction.nonBlocking {
            errors.addAll(
              getPsiForFragment(fragment, context)
                .collectDescendantsOfType<PsiErrorElement>()
                .map { it.errorDescription }
            )
          }
          .inSmartMode(project)
          .executeSynchronously()
        if (errors.isNotEmpty()) {
          valid = false
        }
      }
    }

    // Fragments are dropped whenever any error was found, and the action list depends only on
    // valid.
    return CodeChunk(
      response,
      "",
      metadata,
      language,
      if (errors.isEmpty()) fragments else listOf(),
      errors,
      actions = buildList {
        if (valid) add(CodeBlockAction.INSERT_AT_CURSOR)
        // NEW_FILE is offered only when every fragment is imports or a class, meaning the response
        // could stand as a file by itself.
        if (valid && fragments.all { it.type == CodeFragmentType.IMPORTS || it.type == CodeFragmentType.CLASS }) {
          add(CodeBlockAction.NEW_FILE)
        }
      }
    )
  }

  override fun getPsiForFragment(fragment: CodeFragment, context: PsiElement): PsiElement {
    val project = context.project
    val psiFactory = PsiElementFactory.getInstance(project)
    return when (fragment.type) {
      // The import text is parsed as a whole Java file, and that file's import list is returned.
      CodeFragmentType.IMPORTS ->
        (PsiFileFactory.getInstance(project)
          .createFileFromText(JavaLanguage.INSTANCE, fragment.text) as PsiJavaFile)
          .importList!!
      CodeFragmentType.CLASS -> {
        // createClassFromText wraps the text in a generated class body, so the parsed class is
        // that wrapper's first inner class.
        psiFactory.createClassFromText(fragment.text, context).innerClasses[0]!!
      }
      CodeFragmentType.DECLARATION -> {
        val psiFragment =
          JavaCodeFragmentFactory.getInstance(project)
            .createMemberCodeFragment(fragment.text, context, true)

        // The member fragment wraps the parsed declaration; return the first member in it,
        // or the fragment itself if none is found.
        psiFragment.findDescendantOfType<PsiMember>() ?: psiFragment
      }
      CodeFragmentType.BLOCK ->
        JavaCodeFragmentFactory.getInstance(project)
          .createCodeBlockCodeFragment(fragment.text, context, true)
      CodeFragmentType.COMMENT ->
        psiFactory.createCommentFromText(fragment.text, context)

    }
  }
}
