/*
 * Splits a Kotlin code block from an answer into fragments, rebuilds each fragment as PSI next to
 * the given context to collect syntax errors, and picks which insert actions the block offers.
 * parse calls makeCodeFragments and then getPsiForFragment for each fragment; without a context it
 * skips all of this.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

/**
 * Splits a Kotlin code block into fragments: its imports, then either its top-level declarations (one fragment each)
 * or, when it holds statements, one block; a block of comments alone is one comment.
 */
class KotlinParser : CodeBlockParser {
  override val languages: List<MimeType> = listOf(MimeType.KOTLIN)

  private fun makeCodeFragments(code: String, project: Project): List<CodeFragment> {
    val (imports, content) = splitImportsFromContent(removePackageDeclarations(code))
    val fragments = mutableListOf<CodeFragment>()
    if (imports.isNotBlank()) fragments += CodeFragment(MimeType.KOTLIN, CodeFragmentType.IMPORTS, imports)
    if (content.isBlank()) return fragments
    val file = KtPsiFactory(project).createFile(content)
    val declarations = file.declarations
    // Counts the non-blank characters the top-level declarations cover, comments inside them
    // included.
    val declared = declarations.sumOf { lengthWithoutWhitespace(it.text) }
    fragments +=
      when {
        // Declarations are kept as separate fragments only when they cover at least the content's
        // non-comment characters, e.g. 40 declared against 40 uncommented; top-level statements
        // make the content longer, so it falls through to one block.
        declarations.isNotEmpty() && declared >= lengthWithoutWhitespace(uncommented(content)) ->
          declarations.map {
            CodeFragment(MimeType.KOTLIN, if (it is KtClassOrObject) CodeFragmentType.CLASS else CodeFragmentType.DECLARATION, it.text)
          }
        // With nothing left once comments are removed, the content is kept whole as one comment
        // fragment.
        uncommented(content).isBlank() -> listOf(CodeFragment(MimeType.KOTLIN, CodeFragmentType.COMMENT, content))
        else -> listOf(CodeFragment(MimeType.KOTLIN, CodeFragmentType.BLOCK, content))
      }
    return fragments
  }

  /**
   * Removes line comments and block comments; the block pattern is non-greedy, so each one ends at
   * its first closing mark.
   */
  private fun uncommented(code: String) = code.replace(Regex("""//[^\n]*|/\*[\s\S]*?\*/"""), "")

  override fun parse(
    response: String,
    metadata: SmlMetadata,
    language: MimeType,
    project: Project,
    context: PsiElement?,
    skipPostProcessing: Boolean,
  ): CodeChunk {
    // Without a context no fragment can be checked, so the chunk carries no fragments, errors or
    // actions.
    if (context == null) return CodeChunk(response, "", metadata, language)
    val fragments = makeCodeFragments(response, project)
    // A fragment that yields no PSI adds no errors.
    val errors = fragments.flatMap { fragment ->
      getPsiForFragment(fragment, context)?.collectDescendantsOfType<PsiErrorElement>()?.map { it.errorDescription }.orEmpty()
    }
    // The fragments must account for every non-blank character besides the package lines; a
    // comment between two kept declarations is in no fragment, so the sum falls short and the
    // block is not valid.
    val valid = errors.isEmpty() &&
      fragments.sumOf { lengthWithoutWhitespace(it.text) } >= lengthWithoutWhitespace(removePackageDeclarations(response))
    return CodeChunk(
      response,
      "",
      metadata,
      language,
      if (errors.isEmpty()) fragments else listOf(),
      errors,
      actions = buildList {
        if (valid) add(CodeBlockAction.INSERT_AT_CURSOR)
        // A new file needs whole declarations, so a block of statements or of comments only offers
        // insertion at the cursor.
        if (valid && fragments.all { it.type != CodeFragmentType.BLOCK && it.type != CodeFragmentType.COMMENT }) {
          add(CodeBlockAction.NEW_FILE)
        }
      },
    )
  }

  override fun getPsiForFragment(fragment: CodeFragment, context: PsiElement): PsiElement? {
    val factory = KtPsiFactory(context.project)
    return when (fragment.type) {
      CodeFragmentType.IMPORTS -> factory.createFile(fragment.text).importList
      // A declaration fragment holds one declaration, so the first one is that declaration.
      CodeFragmentType.CLASS, CodeFragmentType.DECLARATION -> factory.createFile(fragment.text).declarations.firstOrNull()
      // Statements are parsed as a block code fragment with the context, so they are read as code
      // at that place.
      CodeFragmentType.BLOCK -> factory.createBlockCodeFragment(fragment.text, context)
      CodeFragmentType.COMMENT -> factory.createComment(fragment.text)
    }
  }
}
