/*
 * Fills a newly created file with the chunk's code and returns the file name without its
 * extension. The file is reloaded from disk and its text goes through the processor's template
 * substitution with the chunk's code, minus package declarations. The result is saved, then
 * committed and formatted.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.parse.removePackageDeclarations
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

class NewFileNameLookup(
    private val filePointer: SmartPsiElementPointer<PsiFile>,
    private val processor: JvmCodeInsertionProcessor<*>,
    private val block: SmlConversation.CodeChunk,
    private val project: Project,
) : () -> String? {
    // Write the block's code into the newly created file and return its name without extension.
    override fun invoke(): String? {
        val file = filePointer.element?.virtualFile
        if (file != null) {
            // For Foo.java with extension java this gives Foo; removeSuffix leaves the name
            // unchanged when the suffix is absent.
            val newFileName = file.name.removeSuffix(".${processor.fileExtension}")
            val document = file.findDocument()
            if (document != null) {
                // Reloading drops unsaved document changes, so the text read next matches the
                // disk.
                FileDocumentManager.getInstance().reloadFromDisk(document, project)
            }
            val contents =
                file.readText()
                    .let { text ->
                        processor.substituteTemplateText(text, block.text.removePackageDeclarations())
                    }
            VfsUtil.saveText(file, contents)
            processor.formatter.commitAndFormatElementIfNeeded { filePointer.element }
            return newFileName
        }

        // File no longer available
        return null
    }
}
