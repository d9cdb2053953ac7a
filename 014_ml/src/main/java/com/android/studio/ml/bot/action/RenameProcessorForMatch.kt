/*
 * Builds a rename refactoring for the first direct child of the file that the name data matches,
 * renaming it to the given new name.
 */
package com.android.studio.ml.bot.action

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.refactoring.rename.RenameProcessor

class RenameProcessorForMatch(
    private val filePointer: SmartPsiElementPointer<PsiFile>,
    private val project: Project,
    private val newFileName: String,
    private val nameData: JvmCodeInsertionProcessor.NameData,
) : () -> RenameProcessor? {
    override fun invoke(): RenameProcessor? {
        // Null when the pointer no longer resolves or no direct child matches; nested declarations
        // are not checked.
        return filePointer.element
            ?.let { file ->
                file.children.firstOrNull(nameData::matches)?.let { element ->
                    RenameProcessor(
                        project,
                        element,
                        newFileName,
                        /* searchInComments = */ true,
                        true,
                    )
                }
            }
    }
}
