// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtImportDirective: an import line of a Kotlin file.
package org.jetbrains.kotlin.psi

import org.jetbrains.kotlin.name.FqName

interface KtImportDirective : KtElement {
  val importedFqName: FqName?
}
