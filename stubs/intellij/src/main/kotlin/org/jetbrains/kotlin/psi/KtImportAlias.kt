// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtImportAlias: the `as` name of an import.
package org.jetbrains.kotlin.psi

interface KtImportAlias {
  val name: String?
}
