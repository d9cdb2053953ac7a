package com.android.studio.ml.designer.compose.preview.transform

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction

/** A source file given to the model as context: where it is and its text. */
data class ContextSourceFile(val virtualFile: VirtualFile, val text: String)

/** The file holding a preview, and the files beside it that declare the functions the preview calls. */
data class ContextFilesResult(val primaryFile: ContextSourceFile, val supportingFiles: List<ContextSourceFile>)

/**
 * The context files of [previewFunction]: its own file, then the other Kotlin files of its folder that declare a
 * top-level function it calls by name.
 */
fun collectContextFiles(previewFunction: KtFunction): ContextFilesResult = runReadAction {
  val file = checkNotNull(previewFunction.containingFile) { "The preview ${previewFunction.name} is in no file." }
  val primary = ContextSourceFile(checkNotNull(file.virtualFile) { "${file.name} is not on disk." }, file.text)
  val called = Regex("\\b([A-Za-z_]\\w*)\\s*\\(").findAll(previewFunction.text).map { it.groupValues[1] }.toSet()
  val psiManager = PsiManager.getInstance(file.project)
  val supporting = primary.virtualFile.parent?.children.orEmpty()
    .filter { it != primary.virtualFile && it.extension == "kt" }
    .mapNotNull { psiManager.findFile(it) as? KtFile }
    .filter { kt -> kt.declarations.any { it is KtNamedFunction && it.name in called } }
    .mapNotNull { kt -> kt.virtualFile?.let { ContextSourceFile(it, kt.text) } }
  ContextFilesResult(primary, supporting)
}
