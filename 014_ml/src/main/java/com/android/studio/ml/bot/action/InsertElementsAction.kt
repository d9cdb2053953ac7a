/*
 * Inserts PSI elements into a file one after another, starting at a given offset, and returns
 * smart pointers to what was added. The processor reports the offset for the next element after
 * each insertion, so elements land in list order.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ChunkAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.isAncestor
import org.jetbrains.kotlin.psi.psiUtil.getPrevSiblingIgnoringWhitespace

class InsertElementsAction<TFile : PsiFile>(
    private val offset: Int,
    private val elements: List<PsiElement>,
    private val file: PsiFile,
    /**
     * A [JvmCodeInsertionProcessor] responsible for insertion details.
     */
    private val processor: JvmCodeInsertionProcessor<TFile>,
    private val project: Project,
    private val parentAction: ChunkAction,
) : () -> List<SmartPsiElementPointer<*>> {
    // Add elements at the provided offset
    override fun invoke(): List<SmartPsiElementPointer<*>> {
        // The file's PSI first takes what the user typed since it was last in step with the document.
        CodeInsertionUtils.commitAndUnblockDocument(file)
        // Moved forward by each successful insertion so that the following element goes after the
        // previous one.
        var nextOffset = offset
        val addedElements = mutableListOf<SmartPsiElementPointer<*>>()
        for (element in elements) {
            // The anchor is the previous non-whitespace sibling of the leaf at the offset, or the
            // file itself when there is no leaf or no such sibling.
            val elementAtOffset =
                file.findElementAt(nextOffset)?.getPrevSiblingIgnoringWhitespace(true)
                    ?: file
            // A null result from the processor skips this element and leaves nextOffset unchanged.
            @Suppress("UNCHECKED_CAST")
            val next =
                processor.insertElementAtOffset(
                    element,
                    file as TFile,
                    nextOffset,
                    elementAtOffset,
                    project,
                    parentAction
                )
                    ?: continue
            val (newOffset, newElements) = next
            nextOffset = newOffset
            for (newElement in newElements) {
                // Filter already added elements.
                if (
                    addedElements.none { pointer ->
                        val el = pointer.element
                        // With strict set to false, isAncestor also matches the element itself, so
                        // both nested elements and repeats of an element already kept are skipped.
                        el != null && el.isAncestor(newElement, false)
                    }
                ) {
                    addedElements.add(newElement.let(CodeInsertionUtils::createSmartPointer))
                }
            }
        }
        // Commits again so the document and PSI agree after all insertions before the pointers are
        // used.
        CodeInsertionUtils.commitAndUnblockDocument(file)
        return addedElements
    }
}
