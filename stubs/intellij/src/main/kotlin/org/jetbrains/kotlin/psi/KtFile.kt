// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtFile: a Kotlin source file's PSI (made by
// KotlinParserDefinition).
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiFile

interface KtFile : PsiFile, KtAnnotated {
  override val containingKtFile: KtFile
    get() = this

  override val language: com.intellij.lang.Language
    get() = org.jetbrains.kotlin.idea.KotlinLanguage.INSTANCE

  /** The file's `package` (empty for the root package). */
  val packageFqName: org.jetbrains.kotlin.name.FqName
    get() = org.jetbrains.kotlin.name.FqName("")

  /** The top-level declarations. */
  val declarations: List<KtDeclaration>
    get() = emptyList()

  val importDirectives: List<KtImportDirective>
    get() = emptyList()

  /** The file's imports. */
  val importList: KtImportList?
    get() = null

  /** Whether the file is a script (`.kts`). */
  fun isScript(): Boolean = false

  /** The script a `.kts` file holds (this host parses no script bodies). */
  val script: KtScript?
    get() = null

  /** The file's `@file:` annotations. */
  override val annotationEntries: List<KtAnnotationEntry>
    get() = emptyList()
}
