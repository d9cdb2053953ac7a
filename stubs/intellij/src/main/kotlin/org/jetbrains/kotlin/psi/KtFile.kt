// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtFile: a Kotlin source file's PSI (this host parses no
// Kotlin, so nothing makes one; the type is what the preview's compiler options are asked for).
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiFile

interface KtFile : PsiFile, KtAnnotated {
  override val containingKtFile: KtFile
    get() = this

  /** The file's `package` (empty for the root package). */
  val packageFqName: org.jetbrains.kotlin.name.FqName
    get() = org.jetbrains.kotlin.name.FqName("")

  /** The top-level declarations. */
  val declarations: List<KtDeclaration>
    get() = emptyList()

  val importDirectives: List<KtImportDirective>
    get() = emptyList()

  /** The file's `@file:` annotations. */
  override val annotationEntries: List<KtAnnotationEntry>
    get() = emptyList()
}
