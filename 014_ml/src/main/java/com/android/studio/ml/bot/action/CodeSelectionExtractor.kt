package com.android.studio.ml.bot.action

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.JavaRecursiveElementWalkingVisitor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parents
import com.intellij.refactoring.suggested.startOffset

/**
 * Extractor used by [EditorChatAction] implementations to extract language-specific selection
 * details.
 */
interface CodeSelectionExtractor {

  /** List of supported languages for this given implementation. */
  val languages: List<MimeType>

  /**
   * Returns an applicable section of code. If nothing is selected, this might be the whole file or
   * the code around the cursor.
   */
  fun getApplicableCodeFrom(editor: Editor): String?

  fun extractSurroundingPsiElement(editor: Editor): PsiElement?

  /**
   * Finds the closest PSI element that matches [elementSelector] within the selected text.
   *
   * Returns null if not found.
   */
  fun closestPsiElementInSelection(
    psiFile: PsiFile,
    selectionModel: SelectionModel,
    elementSelector: (PsiElement) -> Boolean = { it !is PsiWhiteSpace },
  ): PsiElement? {
    // The start is moved past leading whitespace so that the lookup below lands on code rather
    // than on the gap before it.
    val selectionRange = getAdjustedSelectionRange(selectionModel, psiFile)

    val startingElement = psiFile.findElementAt(selectionRange.startOffset) ?: return null

    // The default selector skips over the PsiWhiteSpace seen in a 0-length PSI selection and
    // selects the enclosing PsiElement instead.
    val found = startingElement.parents(true).firstOrNull(elementSelector)

    // The default selector always matches, since the walk up through the parents reaches the file.
    // So the search below runs only for custom selectors on a non-empty selection.
    if (found != null || selectionRange.isEmpty) {
      return found
    }

    // The end offset is exclusive and can equal the text length, where no element exists. A file
    // of length 10 selected to its end is looked up at 9.
    val endingElement =
      psiFile.findElementAt(selectionRange.endOffset.coerceAtMost(psiFile.textLength - 1))
        ?: return null

    val commonParent = PsiTreeUtil.findCommonParent(startingElement, endingElement) ?: return null

    var result: PsiElement? = null

    // Walks the common parent to find the first element that lies entirely within the selection.
    commonParent.accept(
      object : JavaRecursiveElementWalkingVisitor() {
        // The walk is pre-order, so the outermost element fully inside the selection wins. Once it
        // is set, later visits neither match nor descend.
        override fun visitElement(element: PsiElement) {
          if (result == null) {
            // Zero-length elements are excluded, since any empty range would count as contained.
            if (
              selectionRange.contains(element.textRange) &&
                !element.textRange.isEmpty &&
                elementSelector(element)
            ) {
              result = element
            } else {
              super.visitElement(element)
            }
          }
        }
      }
    )

    return result
  }

  private fun getAdjustedSelectionRange(
    selectionModel: SelectionModel,
    psiFile: PsiFile,
  ): TextRange {
    val selectionStart = selectionModel.selectionStart
    val selectionEnd = selectionModel.selectionEnd

    // With no selection, the caret offset is kept as-is and no whitespace skipping is done.
    if (selectionStart == selectionEnd) {
      return TextRange(selectionStart, selectionEnd)
    }

    val startingElement =
      psiFile.findElementAt(selectionStart).let { maybeWhitespace ->
        if (maybeWhitespace is PsiWhiteSpace) {
          PsiTreeUtil.skipWhitespacesForward(maybeWhitespace)
        } else maybeWhitespace
      }

    // Capping at the end keeps start ≤ end when the whitespace runs past the selection. Selecting
    // 10..14 with the next code at 20 gives the empty range 14..14. With no element found, the
    // original start is kept.
    val adjustedSelectionStart =
      startingElement?.let { it.startOffset.coerceAtMost(selectionEnd) } ?: selectionStart

    return TextRange(adjustedSelectionStart, selectionEnd)
  }

  companion object {
    val EP_NAME =
      ExtensionPointName.create<CodeSelectionExtractor>("com.android.sml.codeSelectionExtractor")

    fun getInstance(language: MimeType): CodeSelectionExtractor {
      // The first registered extension that lists this type wins. With none, the default extractor
      // is used.
      val extractor = EP_NAME.extensionList.find { it.languages.contains(language) }
      return extractor ?: DefaultCodeSelectionExtractor()
    }
  }
}
