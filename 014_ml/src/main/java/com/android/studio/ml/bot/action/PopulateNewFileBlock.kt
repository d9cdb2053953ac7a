/*
 * Runs a rename refactoring and then commits the file's document inside a write action tied to the
 * parent action.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ChunkAction
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.refactoring.rename.RenameProcessor

class PopulateNewFileBlock(
    private val project: Project,
    private val parentAction: ChunkAction,
    private val processor: RenameProcessor,
    private val filePointer: SmartPsiElementPointer<PsiFile>,
) {
    suspend fun run(): Boolean? {
        // blockingContext lets the blocking rename be called from this suspend function, and the
        // rename finishes before the commit starts.
        blockingContext { processor.run() }
        return CodeInsertionUtils.writeAction(project, parentAction) {
            filePointer.element?.let(CodeInsertionUtils::commitAndUnblockDocument)
        }
    }
}
