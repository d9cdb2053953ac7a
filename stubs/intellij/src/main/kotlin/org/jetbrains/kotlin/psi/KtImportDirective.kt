// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtImportDirective: an import line of a Kotlin file.
package org.jetbrains.kotlin.psi

import org.jetbrains.kotlin.name.FqName

interface KtImportDirective : KtElement {
  val importedFqName: FqName?

  /** Whether it imports all under its name (`.*`). */
  val isAllUnder: Boolean
    get() = false

  /** The `as` name, if any. */
  val alias: KtImportAlias?
    get() = null

  val importPath: org.jetbrains.kotlin.resolve.ImportPath?
    get() = importedFqName?.let { org.jetbrains.kotlin.resolve.ImportPath(it, isAllUnder, alias?.name?.let(org.jetbrains.kotlin.name.Name::identifier)) }
}
