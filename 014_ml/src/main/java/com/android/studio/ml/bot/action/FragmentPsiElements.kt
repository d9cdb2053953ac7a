/*
 * Maps each fragment of a code chunk to a PSI element through the processor's parser, as a
 * function that yields null when the file has no document.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class FragmentPsiElements(
    private val project: Project,
    private val file: PsiFile,
    private val block: SmlConversation.CodeChunk,
    private val processor: JvmCodeInsertionProcessor<*>,
) : () -> List<PsiElement>? {
    // Resolve fragments to psi elements
    override fun invoke() =
        if (PsiDocumentManager.getInstance(project).getDocument(file) == null) {
            // No document for |file|
            null
        } else {
            // Fragments the parser cannot resolve are dropped, so an empty list means none
            // matched.
            block.fragments.mapNotNull { fragment -> processor.parser.getPsiForFragment(fragment, file) }
        }
}
