// Stand-in for the host's AnnotationFilePreviewElementFinder: the previews of a Kotlin file, its top-level functions
// annotated @Preview.
package com.android.tools.idea.compose.preview

import com.android.tools.preview.ComposePreviewElement
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

object AnnotationFilePreviewElementFinder {
  suspend fun findPreviewElements(project: Project, vFile: VirtualFile): Collection<ComposePreviewElement> = readAction {
    val file = PsiManager.getInstance(project).findFile(vFile) as? KtFile ?: return@readAction emptyList()
    val owner = listOf(file.packageFqName.asString(), vFile.name.removeSuffix(".kt") + "Kt").filter { it.isNotEmpty() }.joinToString(".")
    // Only top-level functions annotated by short name Preview count here; the IDE's finder also
    // follows multipreview annotations.
    file.declarations.filterIsInstance<KtNamedFunction>()
      .filter { function -> function.annotationEntries.any { it.shortName?.asString() == "Preview" } }
      .map { ComposePreviewElement("$owner.${it.name}") }
  }
}
