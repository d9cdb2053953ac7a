/*
 * Creates the file for a code chunk from a template within a read-and-write scope. It reads the
 * name data first and enters a write action only when the directory has no file with the expected
 * name. The result pairs the name data with a smart pointer to the created file. The pointer is
 * null when the name data is missing, the file already exists, or creation or casting yields null.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.application.ReadAndWriteScope
import com.intellij.openapi.application.ReadResult
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.SmartPsiElementPointer

class NewFileWriteAction(
    private val processor: JvmCodeInsertionProcessor<*>,
    private val block: SmlConversation.CodeChunk,
    private val project: Project,
    private val dir: PsiDirectory,
    private val template: FileTemplate,
    private val openFileInEditor: Boolean,
) : (ReadAndWriteScope) -> ReadResult<Pair<JvmCodeInsertionProcessor.NameData?, SmartPsiElementPointer<*>?>> {
    override fun invoke(
        scope: ReadAndWriteScope
    ): ReadResult<Pair<JvmCodeInsertionProcessor.NameData?, SmartPsiElementPointer<*>?>> {
        // Get name data, which contains the expected name of this new fragment.
        val nameData = with(processor) { block.getNameData(project) }
        if (nameData != null) {
            // Check file existence; without a pointer if the file exists.
            val expectedFileName = "${nameData.elementName}.${processor.fileExtension}"
            if (dir.findFile(expectedFileName) == null) {
                // This fragment doesn't exist yet, create its file in a write action
                return scope.writeAction {
                    // The created element is cast through the processor and then wrapped in a
                    // smart pointer; a null at either step gives a null pointer.
                    nameData to
                        CreateFileFromTemplateAction.createFileFromTemplate(
                            nameData.elementName,
                            template,
                            dir,
                            /* defaultTemplateProperty = */ null,
                            /* openInEditor = */ openFileInEditor,
                        )?.let { with(processor) { it.safeCastToFile() } }?.let(CodeInsertionUtils::createSmartPointer)
                }
            }
        }
        return scope.value(nameData to null)
    }
}
