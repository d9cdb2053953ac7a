// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.kdoc.KDocElementFactory: makes a KDoc element from its
// text, not yet in any file (adding it to a declaration writes its text there).
package org.jetbrains.kotlin.idea.kdoc

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.kdoc.psi.api.KDoc

class KDocElementFactory(private val project: Project) {
  fun createKDocFromText(text: String): KDoc {
    val owner = project
    return object : KDoc {
      override val project = owner
      override val parent: PsiElement? = null
      override val children = emptyArray<PsiElement>()
      override val text = text
      override val textOffset = 0
      override val containingFile: PsiFile? = null
    }
  }
}
