package com.android.studio.ml.hallucination

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.getCurrentEditorPsiFile
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.idea.codeinsight.utils.commitAndUnblockDocument
import org.jetbrains.kotlin.psi.KtBlockCodeFragment
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtValueArgumentName
import org.jetbrains.kotlin.psi.psiUtil.elementsInRange

/**
 * Detects likely errors (hallucinations) in Kotlin code taken from bot responses.
 */
class HallucinationDetector(private val project: Project) {

  data class Hallucination(
    val type: HallucinationType,
    val text: String,
    val context: String,
  )

  /**
   * This blocks the calling thread until the main highlighting pass finishes.
   */
  private val getHighlightsFromMainPass: (PsiFile) -> List<HighlightInfo> = { file ->
    runBlocking { mainPassHighlights(project, file) }
  }

  private fun HighlightInfo.textInFile(file: PsiFile): String {
    // Offsets are into the fragment file's text, not the original answer.
    return file.text.substring(startOffset, endOffset)
  }

  private fun getHallucinations(
    file: PsiFile,
    originalAnswer: String,
    getHighlights: (PsiFile) -> List<HighlightInfo>,
  ): List<Hallucination> {
    // The document is committed before highlighting so that the highlighter and the offsets read
    // below see the same text as the PSI tree.
    WriteCommandAction.runWriteCommandAction(project, file::commitAndUnblockDocument)
    val highlights = getHighlights(file)
    return ReadAction.compute<List<Hallucination>, RuntimeException> {
      highlights.asSequence()
        .filter { HallucinationType.fromHighlight(it) != null }
        // if the line is import, prune if the line didn't exist in the original answer
        .filterNot {
          val line = file.getLineOfOffset(it.startOffset)
          // Imports are only kept when the bot's answer actually contained that line.
          line?.contains("import ") == true && line !in originalAnswer
        }
        // prune highlights on a single element whose text isn't part of the original answer
        .filterNot {
          // A single element whose text is absent from the answer came from the added wrapper
          // code, not from the bot.
          val text = file.elementsInRange(TextRange.create(it)).singleOrNull()?.text
          text != null && text !in originalAnswer
        }
        // Filter out the text "it"
        .filterNot { it.textInFile(file) == "it" }
        // Filter out names starting with "My" or "my"
        .filterNot { it.textInFile(file).startsWith("My") || it.textInFile(file).startsWith("my") }
        // Filter out anything "R."
        .filterNot {
          // Skips names reached through an R.<group>. chain on the same line, such as resource
          // ids.
          file.getLineOfOffset(it.startOffset)?.contains(Regex("R\\.[[A-Za-z0-9]+\\.]*" + Regex.escape(it.textInFile(file)))) == true
        }
        .filter {
          val element = file.elementsInRange(TextRange.create(it)).firstOrNull() ?: return@filter false
          /**
           * This error should be on one of:
           * 1. a function call
           * 2. a named function call parameter
           * 3. the RHS of the DotQualifiedExpression
           */
          when (element) {
            // check function call parameter
            is KtValueArgumentName -> true
            // check function call itself
            is KtCallExpression -> true
            else -> {
              // check if var is being accessed
              if (element.parent is KtCallExpression) return@filter true
              // check chained vars (nearest DotQualifiedExpression within two parent levels)
              val chainParent = element.parent as? KtDotQualifiedExpression
                ?: element.parent?.parent as? KtDotQualifiedExpression
              // A highlight on the receiver of a chain is dropped. Only the selected (right-hand)
              // part counts as a hallucination.
              chainParent != null && chainParent.receiverExpression != element
            }
          }
        }.map {
          // The first filter keeps only highlights that map to a type, so this cannot be null
          // here.
          val type = HallucinationType.fromHighlight(it)!!
          val text = it.textInFile(file)
          val context =
            file.getLineOfOffset(it.startOffset)?.trim() ?: "(ERROR)"
          Hallucination(type, text, context)
        }
        .toList()
    }
  }

  /**
   * Analyzes the provided list of [fragments] to determine if
   * there are any obvious hallucinations (i.e. compiler errors)
   *
   * @param fragments the Kotlin fragments from bot response
   * @param originalAnswer the raw bot response
   * @param getHighlights the method to get highlights from a file
   * (by default this runs the main pass)
   * @return a list of [Hallucination]s (may be empty)
   */
  fun getHallucinations(
    fragments: List<CodeFragment>,
    originalAnswer: String,
    getHighlights: (PsiFile) -> List<HighlightInfo> = getHighlightsFromMainPass,
  ): List<Hallucination> {
    // Without an open editor file there is no context to resolve against, so nothing is reported.
    val context =
      ReadAction.compute<PsiFile?, RuntimeException> { getCurrentEditorPsiFile(project) }
        ?: return emptyList()

    val fixedCombinedCodeBlock =
      fragments.joinToString("\n") { fragment ->
        fragment.text
          .wrapInFunctionIf(fragment.type == CodeFragmentType.BLOCK)
          .addComposableAnnotationIf(fragment.type == CodeFragmentType.BLOCK && fragments.any { it.text.contains("compose") })
          // wrap in activity if this may be the plain text answer
          .wrapInActivityIf(
            (fragment.type == CodeFragmentType.BLOCK || fragment.type == CodeFragmentType.DECLARATION) &&
            shouldBeInActivity(originalAnswer, fragment, context)
          )
      }

    // The code fragment takes its imports separately: remove them from the code and pass them in
    // the context.
    val (imports, notImports) = fixedCombinedCodeBlock.lines().partition { it.trim().startsWith("import ") }
    // Imports become a comma-separated list of import directives, with any trailing semicolon
    // removed.
    val importsString = imports.joinToString(",") { it.trim().removeSuffix(";") }

    // return all hallucinations
    val file = runReadAction {
      KtBlockCodeFragment(
        project,
        "hallucination_fragment.kt",
        notImports.joinToString("\n"),
        importsString,
        context,
      )
    }
    return getHallucinations(file, originalAnswer, getHighlights)
  }

  /**
   * Analyzes the given raw bot response [answer] to determine if there are any obvious hallucinations (i.e. compiler errors)
   *
   * @param answer the raw bot response
   * @param getHighlights the method to get highlights from a file
   * (by default this runs the main pass)
   * @return a list of [Hallucination]s (may be empty)
   */
  fun getHallucinations(
    answer: String,
    getHighlights: (PsiFile) -> List<HighlightInfo> = getHighlightsFromMainPass,
  ): List<Hallucination> {
    // Splitting on a fence line and its language tag puts the text inside fences at odd indices.
    // For example, "a```kotlin\nx\n```b" splits into ["a", "\nx\n", "b"], and only "\nx\n" is
    // kept. An unclosed opening fence leaves its trailing text at an odd index, so that text
    // counts as code.
    val blocks = answer.split(Regex("```.*")).mapIndexedNotNull { index, block -> if (index % 2 == 1) block else null }

    val ktBlocks = blocks.filter { block -> LanguageRecognizer().recognize(block) == MimeType.KOTLIN }

    val allImportsFoundInCode =
      ktBlocks.joinToString("\n") { block -> block.lines().filter { it.startsWith("import") }.joinToString("\n") }

    // Imports from all blocks are gathered ahead of the remaining code lines.
    val superBlock =
      allImportsFoundInCode + ktBlocks.joinToString("\n") { block ->
        block.lines().filter { !it.startsWith("import") }.joinToString("\n")
      }
    val parsed = BotCodeParser.create(project, "").parseCode(superBlock, MimeType.KOTLIN, SmlMetadata.NONE)
    return getHallucinations(parsed.fragments, answer, getHighlights)
  }

  companion object {
    enum class HallucinationType {
      WRONG_REF,
      COMPOSE_SEMANTICS;

      companion object {
        /**
         * Returns null for any other highlight. Compose misuse is recognised only by its message
         * text.
         */
        fun fromHighlight(highlightInfo: HighlightInfo) =
          when {
            highlightInfo.type == HighlightInfoType.WRONG_REF -> WRONG_REF
            highlightInfo.description?.contains(
              "@Composable invocations can only happen from the context of a @Composable function"
            ) == true -> COMPOSE_SEMANTICS
            else -> null
          }
      }
    }
  }
}
