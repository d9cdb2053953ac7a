// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtImportList: the import lines of a Kotlin file.
package org.jetbrains.kotlin.psi

interface KtImportList : KtElement {
  val imports: List<KtImportDirective>
}
