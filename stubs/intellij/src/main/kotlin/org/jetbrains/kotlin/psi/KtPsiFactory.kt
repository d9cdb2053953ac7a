// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtPsiFactory: Kotlin PSI made from text.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileFactory
import org.jetbrains.kotlin.idea.KotlinFileType

class KtPsiFactory(private val project: Project) {
  fun createFile(text: String): KtFile =
    PsiFileFactory.getInstance(project).createFileFromText("dummy.kt", KotlinFileType.INSTANCE, text) as KtFile
}
